package chance

object SelectUtil {
    /** One of the items, each as likely. */
    fun <T> randomItem(items: Array<T>): T = items.random()
}
