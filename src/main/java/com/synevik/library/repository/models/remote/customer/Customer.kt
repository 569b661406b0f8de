package com.synevik.library.repository.models.remote.customer

/** The customer this device chats as, with the token that authorises its requests. */
class Customer(
    val id: Int,
    val token: String,
    val device: String?,
    val name: String?,
    val email: String?,
    val phone: String?
)
