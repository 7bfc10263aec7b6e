/*
 * The fields are static, so their values outlive any one screen: a list calls a setter before
 * starting the task screen, which then reads the getter. Nothing here clears them, so the last
 * order stays until replaced.
 */
package com.eldadex.oppa.money.utils;

import com.eldadex.oppa.money.api.Order;
import com.eldadex.oppa.money.api.YoutubeOrders;

/**
 * Hands the chosen order from a list to the task screen, and keeps values of the last answers.
 */
public class TaskHeap {
    // Extra of the notification's intent: MainActivity then opens on the active tasks tab.
    public static final String OPEN_ACTIVE_TASKS = "OPEN_ACTIVE_TASKS";

    public static Order currentTask;
    private static YoutubeOrders youtubeTask;
    // True when the last order list asked to wait before the review step.
    public static boolean review_delay;
    /**
     * Starts as an empty string, not null.
     */
    public static String token2 = "";

    public static Order getCurrentTask() {
        return currentTask;
    }

    public static void setCurrentTask(Order order) {
        currentTask = order;
    }

    public static YoutubeOrders getYoutubeTask() {
        return youtubeTask;
    }

    public static void setYoutubeTask(YoutubeOrders order) {
        youtubeTask = order;
    }
}
