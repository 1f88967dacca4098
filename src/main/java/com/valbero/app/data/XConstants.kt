package com.valbero.app.data

/**
 * The GraphQL query ids that XApiClient tries in order, newest first. X's web client changes them
 * from time to time; like the bearer tokens in XApiClient, they are deployment values, kept here as
 * placeholders.
 */
object XConstants {
    val ANON_TWEET_RESULT_QUERY_IDS: List<String> = listOf("ANON_TWEET_RESULT_QUERY_ID")
    val TWEET_DETAIL_QUERY_IDS: List<String> = listOf("TWEET_DETAIL_QUERY_ID")
}
