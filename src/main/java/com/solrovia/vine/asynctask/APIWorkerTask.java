/*
 * Callbacks GenericAPITask runs before, during and after its background work.
 */
package com.solrovia.vine.asynctask;

public abstract interface APIWorkerTask {

    void pre();

    Object doInbackground(Object... params);

    void backgroundCompleted(Object result);

}
