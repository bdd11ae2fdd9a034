/*
 * Three nullable strings for a user, each null until something sets it.
 */
package com.taltelor.app.model

/**
 * The signed-in user, parsed by Gson from the login reply and kept as JSON in the storage table.
 */
class User {
    var token: String? = null
    var header: String? = null
    var nickname: String? = null
}
