/*
 * Stand-in for EasyUpiPayment (2.x, com.shreyaspatil): see EasyUpiPayment.
 */
package com.shreyaspatil.easyupipayment.model;

public enum TransactionStatus { SUCCESS, FAILURE, SUBMITTED }
