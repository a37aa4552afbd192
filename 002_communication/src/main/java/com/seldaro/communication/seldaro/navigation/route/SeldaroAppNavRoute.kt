/*
 * Navigation route strings, held as companion constants on a class that cannot be instantiated.
 * Each route is built from root or from a parent route by string templates, so editing root or a
 * parent changes every route derived from it.
 */
package com.seldaro.communication.seldaro.navigation.route

class SeldaroAppNavRoute private constructor() {
    companion object {
        const val root = "friendly/"
        const val feed = "${root}feed"
        const val chats = "${root}chats"
        const val contacts = "${root}contacts"
        const val meet = "${root}meet"
        const val more = "${root}more"
        const val nearby = "${root}nearby"
        /**
         * Built from root with a literal meetup segment rather than from meet, giving
         * friendly/meetup/filter.
         */
        const val meetupFilter = "${root}meetup/filter"
        const val events = "${root}events"
        /**
         * Root ends in a slash, but child routes add their own, e.g. friendly/events/detail.
         */
        const val eventDetail = "$events/detail"
        const val createEvent = "$events/create"
        const val eventCalendar = "$events/calendar"
        const val tasks = "${root}tasks"
        const val taskDetail = "$tasks/detail"
        const val createTask = "$tasks/create"
        const val findWork = "${root}work"
        const val jobPost = "$findWork/post"
        const val jobDetail = "$findWork/detail"
        const val createPost = "$feed/create"
        const val profile = "${root}profile"
        const val editProfile = "$profile/edit"
    }
}
