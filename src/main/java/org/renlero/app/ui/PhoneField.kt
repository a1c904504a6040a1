package org.renlero.app.ui

data class PhoneField(val number: String = "", val type: Int = 2, )
