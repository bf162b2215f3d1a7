package characters

import actors.ActorContext

/** The grandpa as the painter of the Mona Lisa scene: his clips are played by name. Painting alone, he takes the dog's visits. */
class Artist(actor: ActorContext) : Grandpa(actor) {
    companion object {
        /**
         * A plain list in play order, not a step table: these clips are played by name, not by
         * StepScript.
         */
        private val steps = listOf(
            "artist/monalisa/paint",
            "artist/monalisa/mix_colors",
            "artist/monalisa/step_back",
            "artist/monalisa/paint_detail",
            "artist/monalisa/wipe_brush",
            "artist/monalisa/sign"
        )
        /**
         * Seven optional clips: one before each of the six steps, plus the closing look.
         */
        private val optionalSteps = listOf(
            "artist/monalisa/look_at_model",
            "artist/monalisa/scratch_head",
            "artist/monalisa/sip_tea",
            "artist/monalisa/stretch",
            "artist/monalisa/squint",
            "artist/monalisa/hum",
            "artist/monalisa/admire"
        )

        /** The six steps of the painting, in order. */
        fun steps() = steps

        /** The steps the painter may put before each of them, and the last look at the picture. */
        fun optionalSteps() = optionalSteps
    }
}
