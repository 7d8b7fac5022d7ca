/*
 * Subclassing TypeToken keeps ArrayList<Order> visible at runtime, so Gson builds Order elements
 * for ResponseHandler.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Order;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class OrderListType extends TypeToken<ArrayList<Order>> {
    final ResponseHandler handler;
    OrderListType(ResponseHandler handler){
        this.handler=handler;
    }
}
