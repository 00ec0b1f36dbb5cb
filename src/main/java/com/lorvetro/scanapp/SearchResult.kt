package com.lorvetro.scanapp

/**
 * One item of a nazwa.prg answer: a product looked up by its code, or an action whose address
 * gives a description.
 */
sealed class SearchResult {
    data class Product(val kod: String, val nazwa: String) : SearchResult()
    data class ApiAction(val api: String, val nazwa: String) : SearchResult()
}
