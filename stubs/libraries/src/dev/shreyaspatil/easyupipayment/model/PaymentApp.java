/*
 * Stand-in for EasyUpiPayment (3.x, dev.shreyaspatil): see EasyUpiPayment.
 */
package dev.shreyaspatil.easyupipayment.model;

public enum PaymentApp { ALL, GOOGLE_PAY, PHONE_PE }
