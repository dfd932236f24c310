package pro.theboard.network.data.models.gamification.player

/**
 * Marks a model whose members are read by name (Gson), so they are kept as declared.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class KeepClassMembers
