/*
 * Holds one review question's text with its numeric id and integer status.
 */
package com.jalnevex.sixstar.model

data class ReviewQuestion(
    val id: Int,
    val question: String,
    val status: Int
)
