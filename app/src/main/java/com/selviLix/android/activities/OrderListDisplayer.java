/*
 * Posts the parsed order list back to the screen: run passes the list it holds to displayOrders
 * through the handler's callback.
 */
package com.selviLix.android.activities;

import java.util.ArrayList;

class OrderListDisplayer implements Runnable {
    final ResponseHandler handler;
    final ArrayList orders;
    OrderListDisplayer(final ResponseHandler handler, final ArrayList  orders){
        this.handler=handler;
        this.orders=orders;
    }
    @Override
    public void run() {
        handler.callback.activity.displayOrders(orders);
    }
}
