package org.renlero.app.ui

data class EmailField(val address: String = "", val type: Int = 1, )
