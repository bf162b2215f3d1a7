package app.scripts

/** The grandparents the dog visits: who an interaction request is for. */
enum class Human { GRANDPA, GRANDMA }
