/*
 * Event list and event detail actions, implemented by AnaliticsEventHelper. Detail methods pass an
 * event id and a nullable category, which are sent as the event_id and category attributes.
 */
package pro.theboard.analitics

interface EventHubEvents {
    fun eventListOpenedAll()
    fun eventOpened(eventId:String,category:String?)
    fun eventListEventOpened(eventId:String,category:String?)
    fun eventsListFilterDate()
    fun eventsListFilterCategory()
    fun eventsListFilterSearch()
    fun eventDetailsCalendar(eventId:String,category:String?)
    fun eventDetailsMap(eventId:String,category:String?)
    fun eventsDetailsTickets(eventId:String,category:String?)
    fun eventsDetailsImage(eventId:String,category:String?)
    fun eventOpenedFromPush()
    fun eventListNext()
    fun eventListPrevious()

}
