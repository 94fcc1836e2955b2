/*
 * Immutable result returned by RiskEngine, with an optional area name.
 */
package br.com.brivevex

data class RiskResult(
    val score: Int,
    val label: String,
    val confidence: String,
    val source: String,
    val area: String?
)
