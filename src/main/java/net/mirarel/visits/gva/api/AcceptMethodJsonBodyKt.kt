package net.mirarel.visits.gva.api

const val PAYMENT_METHOD_KEY = "payment_method"

const val CURRENT_DEVICE_ID = "current_device_id"
