/*
 * Five screen kinds; declaration order fixes each constant's ordinal.
 */
package com.solrovia.vine.model;

public enum ScreenType{
	SEARCH,
	NEARME,
	FRIENDS,
	RANDOM,
	SINGLE;
}
