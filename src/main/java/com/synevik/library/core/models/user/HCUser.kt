package com.synevik.library.core.models.user

/** What the customer told about themselves. */
data class HCUser(val name: String? = null, val email: String? = null, val phone: String? = null) {

    /** This user with the fields that [other] sets. */
    fun merge(other: HCUser): HCUser? =
        HCUser(other.name ?: name, other.email ?: email, other.phone ?: phone)
}
