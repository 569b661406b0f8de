/*
 * Holds the customer, and with it the request token, in memory and mirrors it as Gson JSON in
 * private shared preferences so it survives restarts. After construction, reads never touch the
 * preferences.
 */
package com.synevik.library.repository

import android.content.Context
import com.google.gson.Gson
import com.synevik.library.repository.models.remote.customer.Customer

/** The customer and its token, kept in the SDK's own preferences. */
class SecureRepository(context: Context, private val gson: Gson) {

    private val preferences = context.getSharedPreferences("synevik_secure", Context.MODE_PRIVATE)

    @Volatile
    private var customer: Customer? = preferences.getString(KEY_CUSTOMER, null)?.let {
        runCatching { gson.fromJson(it, Customer::class.java) }.getOrNull()
    }

    /** Null while no customer has been created. */
    fun token(): String? = customer?.token

    fun customer(): Customer? = customer

    fun saveCustomer(customer: Customer) {
        this.customer = customer
        preferences.edit().putString(KEY_CUSTOMER, gson.toJson(customer)).apply()
    }

    private companion object {
        const val KEY_CUSTOMER = "customer"
    }
}
