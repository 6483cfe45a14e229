/*
 * Keeps one process-wide speaker built on the application context. The TextToSpeech engine is
 * created on the first init or playText call and switched to Chinese once it reports success.
 */
package cn.map.amaplib.util

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks order and trip prompts through the platform's TextToSpeech.
 */
class TTSController private constructor(context: Context) : TextToSpeech.OnInitListener {

    companion object {
        private var instance: TTSController? = null

        /**
         * The first call must pass a non-null context or this throws; later calls return the kept
         * instance and ignore the argument.
         */
        fun getInstance(context: Context?): TTSController =
            instance ?: TTSController(context!!.applicationContext).also { instance = it }
    }

    private val appContext = context
    private var tts: TextToSpeech? = null

    fun init() {
        if (tts == null) tts = TextToSpeech(appContext, this)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts?.language = Locale.CHINA
    }

    fun playText(text: String) {
        init()
        // QUEUE_ADD appends after speech already queued instead of cutting it off.
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
    }
}
