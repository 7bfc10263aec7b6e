/*
 * Only readyToPerfomSuccess and startPerfomSuccess carry data, a url and a delay with a date; the
 * rest only signal an outcome.
 */
package com.eldadex.oppa.money.utils

/**
 * What TaskController reports back to the task screen after each answer of the backend.
 */
interface TasksListeners {
    fun readyToPerfomSuccess(url: String)
    fun startPerfomSuccess(delay: Long, date: Long)
    fun perfomReviewSuccess()
    fun perfomGoodReviewTopSuccess()
    fun perfomThirdDaySuccess()
    fun noMoneyOnTask()
    fun failure()
}
