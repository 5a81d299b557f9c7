/*
 * Holds the state and actions of a screen that turns speech from a picked file, a downloaded web
 * link or a microphone recording into text on the device, and can then translate that text. All
 * three audio sources end in transcribeFile, which decodes the audio, makes sure the chosen
 * Whisper model file is present, loads a WhisperContext and transcribes with live progress and
 * segments. Translation is a separate step that uses ML Kit on the finished transcript. The public
 * fields are Compose snapshot state read by the UI, and a shared busy flag keeps long actions from
 * overlapping. Language, model, music mode, decoding mode and translation choices are stored in
 * SharedPreferences and restored in init.
 */
package com.melvaza.ui.main

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.whispercpp.whisper.WhisperContext
import com.whispercpp.whisper.WhisperTranscriptionCancelled
import com.melvaza.recorder.Recorder
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so the Application is available for files, preferences and native
 * library paths. Coroutines run on viewModelScope's main dispatcher, so state writes happen on the
 * UI thread and heavy work switches to IO or Default.
 */
class MainScreenViewModel(private val application: Application) : AndroidViewModel(application) {
    /**
     * The setter is internal so helpers in the same module can write partial text while decoding.
     * Each new transcription clears it, and the trimmed final text replaces it.
     */
    var transcript by mutableStateOf("")
        internal set
    var translatedTranscript by mutableStateOf("")
        private set
    var status by mutableStateOf("Scegli un file audio o video, incolla un link oppure avvia la dettatura.")
        internal set
    /**
     * transcribe, transcribeLink, toggleRecording and translateTranscript return early while this
     * is true. Each one sets it inside its coroutine and resets it in a finally block.
     */
    var busy by mutableStateOf(false)
        private set
    var isRecording by mutableStateOf(false)
        internal set
    /**
     * Null means no progress bar. ensureModel sets it to 0 before a model download, and both
     * ensureModel and transcribeLink reset it to null in finally blocks.
     */
    var downloadPercent by mutableStateOf<Int?>(null)
        internal set
    var transcriptionPercent by mutableStateOf<Int?>(null)
        internal set
    var translationPercent by mutableStateOf<Int?>(null)
        private set
    /**
     * Is true only while transcribeData is running, so cancelTranscription does nothing at any
     * other time.
     */
    var canCancelTranscription by mutableStateOf(false)
        private set
    var selectedModel by mutableStateOf("Small · qualità elevata")
        private set
    var decodingMode by mutableStateOf(decodingModes[0])
        private set
    var timingDetails by mutableStateOf("")
        private set
    var selectedLanguage by mutableStateOf("Rilevamento automatico")
        private set
    var musicMode by mutableStateOf(false)
        private set
    var translationLanguage by mutableStateOf("Nessuna")
        private set
    var mediaUrl by mutableStateOf("")
        private set
    /**
     * Label shown in download status messages. refreshYtDlpIfNeeded replaces it after an update
     * attempt.
     */
    var ytDlpVersion by mutableStateOf("motore integrato")
        private set

    internal val app get() = application
    internal var context: WhisperContext? = null
    /**
     * The models directory is created eagerly, so model downloads always have an existing parent
     * folder.
     */
    private val modelDir = File(application.filesDir, "models").apply { mkdirs() }
    private val recorder = Recorder()
    private var recordingFile: File? = null
    internal var loadedModel: String? = null
    /**
     * The last model chosen outside music mode, restored when music mode is switched off.
     */
    private var previousModel = "Small · qualità elevata"
    private val prefs = application.getSharedPreferences("gurutranscribe", Context.MODE_PRIVATE)

    init {
        // Restores the saved choices. A null from getString falls back to the same default as a
        // missing key.
        selectedLanguage = prefs.getString("language", "Rilevamento automatico") ?: "Rilevamento automatico"
        musicMode = prefs.getBoolean("musicMode", false)
        val storedModel = prefs.getString("regularModel", "Small · qualità elevata") ?: "Small · qualità elevata"
        // One-time migration of stored model labels: the old Base label moves to
        // the balanced Base model and Tiny moves to Small unless already migrated.
        // Unknown labels fall back to Small.
        previousModel = if (storedModel == "Base · più accurato") {
            "Base · bilanciato"
        } else if (storedModel == "Tiny · più veloce") {
            if (prefs.getBoolean("quality_model_upgrade_v19", false)) storedModel else "Small · qualità elevata"
        } else {
            modelChoices.find { choice -> choice.label == storedModel }?.label ?: "Small · qualità elevata"
        }
        // Writes the migrated label back and sets the marker. A Tiny label saved after this point
        // is kept on later launches instead of being replaced by Small again.
        prefs.edit()
            .putBoolean("quality_model_upgrade_v19", true)
            .putString("regularModel", previousModel)
            .apply()
        // Music mode always forces the music model at startup, whatever regular model is stored.
        selectedModel = if (musicMode) {
            "Large v3 Turbo · musica"
        } else {
            previousModel
        }
        translationLanguage = prefs.getString("translation", "Nessuna") ?: "Nessuna"
        // A stored decoding mode that is no longer in decodingModes falls back to the first entry.
        decodingMode = prefs.getString("decodingMode", decodingModes[0])
            ?.takeIf { it in decodingModes }
            ?: decodingModes[0]
        // A failure here only changes the status text. File and recording transcription still work
        // without the link downloader.
        try {
            YoutubeDL.getInstance().init(application)
            FFmpeg.getInstance().init(application)
            ytDlpVersion = YoutubeDL.getInstance().versionName(application) ?: "aggiornamento al primo link"
        } catch (error: Exception) {
            status = "Downloader link non inizializzato: ${error.localizedMessage ?: "errore"}"
        }
        // Initialize the native backends off the main thread at startup.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Any failure is reported on the main dispatcher, because status is Compose state
                // read by the UI.
                WhisperContext.initializeBackends(application.applicationInfo.nativeLibraryDir)
            } catch (error: Exception) {
                withContext(Dispatchers.Main) { setModelUnavailableStatus(error) }
            }
        }
    }

    fun updateMediaUrl(value: String) { mediaUrl = value }

    fun setLanguage(value: String) {
        selectedLanguage = value
        prefs.edit().putString("language", value).apply()
    }

    /**
     * The music model is never stored as the regular model. Switching music mode off therefore
     * returns to the last regular choice.
     */
    fun setModel(value: String) {
        selectedModel = value
        if (value != "Large v3 Turbo · musica") {
            previousModel = value
            prefs.edit().putString("regularModel", value).apply()
        }
        prefs.edit().putString("model", value).apply()
    }

    fun chooseDecodingMode(value: String) {
        if (value !in decodingModes) return
        decodingMode = value
        prefs.edit().putString("decodingMode", value).apply()
    }

    /**
     * The early return stops a repeated call from overwriting previousModel with the music model.
     * Example: with Small selected and auto language, enabling music stores Small, selects the
     * music model and sets Italiano. Disabling it later selects Small again.
     */
    fun updateMusicMode(enabled: Boolean) {
        if (musicMode == enabled) return
        musicMode = enabled
        if (enabled) {
            if (selectedModel != "Large v3 Turbo · musica") previousModel = selectedModel
            selectedModel = "Large v3 Turbo · musica"
            if (selectedLanguage == "Rilevamento automatico") setLanguage("Italiano")
        } else {
            selectedModel = previousModel
        }
        prefs.edit()
            .putBoolean("musicMode", enabled)
            .putString("model", selectedModel)
            .putString("regularModel", previousModel)
            .apply()
    }

    /**
     * An existing translation no longer matches the new target, so it is dropped.
     */
    fun updateTranslationLanguage(value: String) {
        translationLanguage = value
        translatedTranscript = ""
        prefs.edit().putString("translation", value).apply()
    }

    /**
     * Shares both texts separated by a blank line. trim removes the trailing newlines when there
     * is no translation: "ciao" with an empty translation is shared as "ciao".
     */
    fun shareTranscript(launcher: ActivityResultLauncher<Intent>) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "$transcript\n\n$translatedTranscript".trim())
        launcher.launch(Intent.createChooser(send, "Condividi"))
    }

    /**
     * Only resets the visible results. It does not stop or wait for work that is running.
     */
    fun clear() {
        transcript = ""
        translatedTranscript = ""
        timingDetails = ""
        status = "Trascrizione cancellata."
    }

    /**
     * Request cancellation of the active whisper.cpp transcription.
     */
    fun cancelTranscription() {
        // The abort request goes to the native context. transcribeFile treats a
        // WhisperTranscriptionCancelled as a cancellation and clears the results.
        if (!canCancelTranscription) return
        status = "Annullamento della trascrizione…"
        context?.requestTranscriptionAbort()
    }

    fun transcribe(uri: Uri) {
        // viewModelScope dispatches immediately when called on the main thread, so busy is set
        // before a second tap can pass this check.
        if (busy) return
        viewModelScope.launch {
            busy = true
            try {
                status = "Preparazione del file…"
                // The content is copied to a temporary file on IO. The inner finally deletes it
                // whether transcription succeeds or throws. The outer catch turns any failure into
                // the status text.
                val file = withContext(Dispatchers.IO) { copyUriToTempFile(this@MainScreenViewModel, uri) }
                try {
                    transcribeFile(
                        file = file,
                        displayName = "File: ${file.name}",
                    )
                } finally {
                    file.delete()
                }
            } catch (error: Exception) {
                status = error.localizedMessage ?: "Non è stato possibile leggere il file."
            } finally {
                busy = false
            }
        }
    }

    /** Download the audio from an explicit http(s) link and transcribe it locally. */
    fun transcribeLink() {
        if (busy) return
        val sourceUrl = mediaUrl.trim()
        // Only explicit http or https links are accepted. Surrounding whitespace is trimmed first.
        if (!sourceUrl.startsWith("https://") && !sourceUrl.startsWith("http://")) {
            status = "Incolla un link web valido (https://…)."
            return
        }
        viewModelScope.launch {
            busy = true
            // Declared outside the try so the finally block can delete the file from whichever
            // download attempt succeeded.
            var downloaded: File? = null
            var engineStatus = ""
            try {
                // Use the stable yt-dlp channel first; Instagram links get one
                // more attempt after updating to the nightly channel.
                engineStatus = refreshYtDlpIfNeeded(force = false, channel = YoutubeDL.UpdateChannel.STABLE)
                status = "Scaricamento audio dal link · $ytDlpVersion…"
                downloaded = try {
                    downloadLink(sourceUrl)
                } catch (error: Exception) {
                    // Errors for links other than Instagram go straight to the outer catch. A
                    // second failure after the nightly update also propagates there.
                    if (!sourceUrl.contains("instagram.com", ignoreCase = true)) throw error
                    status = "Aggiorno il motore Instagram e riprovo…"
                    engineStatus = refreshYtDlpIfNeeded(
                        force = true,
                        channel = YoutubeDL.UpdateChannel.NIGHTLY,
                    )
                    status = "Riprovo il download Instagram con $ytDlpVersion…"
                    downloadLink(sourceUrl)
                }
                transcribeFile(
                    file = downloaded,
                    displayName = "Audio dal link",
                )
            } catch (error: Exception) {
                // engineStatus carries the result of the last update attempt into the message,
                // including after a failed retry.
                status = explainLinkError(error, engineStatus)
            } finally {
                downloaded?.delete()
                downloadPercent = null
                busy = false
            }
        }
    }

    private suspend fun downloadLink(url: String): File = withContext(Dispatchers.IO) { downloadLinkAudio(url) }

    // Persisting the last check per channel avoids an update request on every
    // link unless an update is forced.
    private suspend fun refreshYtDlpIfNeeded(
        force: Boolean,
        channel: YoutubeDL.UpdateChannel,
    ): String {
        // The key comes from the channel's API URL, so stable and nightly update checks are timed
        // separately.
        val key = "ytdlp_update_check_${channel.apiUrl.hashCode()}"
        val lastCheck = prefs.getLong(key, 0L)
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms. With no stored time, lastCheck is 0,
        // so the first check is always stale.
        val fresh = System.currentTimeMillis() - lastCheck < 24L * 60L * 60L * 1000L
        if (!force && fresh) return "yt-dlp già verificato: $ytDlpVersion"

        status = "Aggiornamento di yt-dlp…"
        return try {
            val result = withContext(Dispatchers.IO) {
                YoutubeDL.getInstance().updateYoutubeDL(application, channel)
            }
            ytDlpVersion = YoutubeDL.getInstance().versionName(application) ?: ytDlpVersion
            // The time is saved only after a successful update call. A failed update stays stale,
            // so the next link tries again.
            prefs.edit().putLong(key, System.currentTimeMillis()).apply()
            // The result is matched by enum name. A null result falls through to the generic
            // version message.
            when (result?.name) {
                "DONE" -> "yt-dlp aggiornato: $ytDlpVersion"
                "ALREADY_UP_TO_DATE" -> "yt-dlp è già aggiornato: $ytDlpVersion"
                else -> "yt-dlp versione $ytDlpVersion"
            }
        } catch (error: Exception) {
            // A failed update should not prevent a download with the
            // currently installed extractor.
            "aggiornamento yt-dlp non riuscito (versione disponibile: $ytDlpVersion)"
        }
    }

    // Turns a link download failure, including its cause chain, into a
    // user-facing explanation for the status area.
    private fun explainLinkError(error: Exception, engineStatus: String): String {
        // Joins the messages of the whole cause chain. Example: a wrapper saying "Download failed"
        // with cause "HTTP Error 404: Not Found" becomes "download failed http error 404: not
        // found", which matches the third branch.
        val detail = generateSequence<Throwable>(error) { it.cause }
            .mapNotNull { cause -> cause.message }
            .joinToString(" ")
            .lowercase()
        val url = mediaUrl.lowercase()
        // The first matching branch wins. Any instagram.com link gets the Instagram message,
        // whatever the error detail says.
        return when {
            url.contains("instagram.com") ||
                (detail.contains("instagram") && (detail.contains("rate-limit") ||
                    detail.contains("login") || detail.contains("csrf") ||
                    detail.contains("cookies"))) ->
                "Non sono riuscito a scaricare il video Instagram. $engineStatus. " +
                    "Instagram può richiedere accesso o limitare il download; " +
                    "in quel caso salva il video sul telefono e importalo come file."
            detail.contains("unsupported url") || detail.contains("not a valid url") ->
                "Questo link non è supportato. Prova a copiare il link diretto al video."
            detail.contains("unable to download") ||
                detail.contains("http error 403") ||
                detail.contains("http error 404") ->
                "Non riesco a scaricare il contenuto da questo link. " +
                    "Potrebbe essere temporaneamente non disponibile o protetto. " +
                    "Puoi importare il video come file."
            else -> "Download del link non riuscito. Verifica che il link sia accessibile. " +
                engineStatus
        }
    }

    /**
     * Starting a recording does not set busy. Only the stop path holds busy while the recording is
     * transcribed.
     */
    fun toggleRecording() {
        if (busy) return
        viewModelScope.launch {
            try {
                if (!isRecording) {
                    // Each recording gets a new temporary WAV file in the cache directory. It is
                    // deleted after transcription.
                    val output = File.createTempFile("gurutranscribe-recording-", ".wav", application.cacheDir)
                    recordingFile = output
                    // Called by the recorder when recording fails.
                    recorder.startRecording(output, ReportRecordingErrorListener(this@MainScreenViewModel))
                    isRecording = true
                    status = "Registrazione in corso. Tocca Ferma per trascrivere."
                } else {
                    busy = true
                    try {
                        // The recorder is stopped before the recorded file is handed to
                        // transcription.
                        recorder.stopRecording()
                        isRecording = false
                        recordingFile?.let { recording ->
                            try {
                                transcribeFile(recording, "Dettatura")
                            } finally {
                                recording.delete()
                            }
                        }
                    } finally {
                        busy = false
                    }
                }
            } catch (error: Exception) {
                // Catches failures from both starting and stopping, including transcription
                // errors, and always clears the recording flag.
                isRecording = false
                status = error.localizedMessage ?: "Registrazione non disponibile."
            }
        }
    }

    /**
     * Throws on decoding, model or transcription failures so each caller can set its own status.
     * On cancellation it returns normally after resetting the results.
     */
    private suspend fun transcribeFile(
        file: File,
        displayName: String,
    ) {
        // Clear the previous results before a new file is decoded.
        transcript = ""
        translatedTranscript = ""
        timingDetails = ""
        val started = SystemClock.elapsedRealtime()

        status = "Conversione audio sul dispositivo…"
        val audio = withContext(Dispatchers.IO) {
            decodeTranscriptionAudio(file)
        }
        // An empty sample array is rejected before any model download or load.
        if (audio.isEmpty()) throw IllegalArgumentException("Il file non contiene campioni audio utilizzabili.")
        val decoded = SystemClock.elapsedRealtime()

        // A needed model download happens here. Its time is counted in the "modello" part of
        // timingDetails, together with loading.
        val modelFile = ensureModel()
        status = "Caricamento modello sul dispositivo…"
        val activeContext = withContext(Dispatchers.Default) { loadWhisperContext(this@MainScreenViewModel, modelFile) }
        val loaded = SystemClock.elapsedRealtime()

        // languageCode also returns "auto" for labels it does not know.
        val languageCode = if (selectedLanguage == "Rilevamento automatico") "auto" else languageCode(selectedLanguage)
        val selectedDecoding = decodingMode
        // Tiny models always use 1 processor. Otherwise "Massima velocità" uses 1, "Massima
        // qualità" uses 5 and any other mode uses 2. For example, Small with "Massima qualità"
        // runs with 5.
        val processorCount = if (modelFile.name.contains("tiny")) 1 else when (selectedDecoding) {
            "Massima velocità" -> 1
            "Massima qualità" -> 5
            else -> 2
        }
        // Progress starts at 0, and Stop is enabled just before the native call.
        transcriptionPercent = 0
        canCancelTranscription = true
        try {
            status = "Trascrizione locale ($selectedDecoding) · 0%"
            val segments = mutableListOf<String>()
            val raw = activeContext.transcribeData(
                data = audio,
                printTimestamp = true,
                lang = languageCode,
                translate = false,
                speedUp = musicMode,
                processors = processorCount,
                onProgress = transcriptionProgressCallback(this, selectedDecoding),
                // Show segments as they arrive; the final text replaces them below.
                onSegment = liveSegmentCallback(segments, this),
            )
            // The final text replaces the segments shown live during decoding.
            transcript = raw.trim()
        } catch (cancelled: WhisperTranscriptionCancelled) {
            transcript = ""
            translatedTranscript = ""
            timingDetails = ""
            status = "Trascrizione annullata."
            return
        } finally {
            // Never leave an enabled Stop control behind after cancellation or an error.
            transcriptionPercent = null
            canCancelTranscription = false
        }
        val finished = SystemClock.elapsedRealtime()
        // Example: started 0, decoded 1200, loaded 3500, finished 20000 gives "Audio 1.2 s ·
        // modello 2.3 s · trascrizione 16.5 s". The decimal separator follows the default locale.
        timingDetails = "Audio ${formatSeconds(decoded - started)} · modello ${formatSeconds(loaded - decoded)} · trascrizione ${formatSeconds(finished - loaded)}"
        translatedTranscript = ""
        status = if (transcript.isBlank()) {
            "Whisper non ha rilevato parole in $displayName. Controlla che " +
                "l'audio sia udibile; per canto o musica attiva la modalità musicale."
        } else {
            "Trascrizione completata sul dispositivo · $displayName"
        }
    }

    /**
     * Partial seconds are dropped and hours do not wrap. Example: 372550 cs is 3725 s, shown as
     * "01:02:05".
     */
    internal fun formatTimestamp(centiseconds: Long): String {
        val seconds = centiseconds / 100
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    private fun formatSeconds(milliseconds: Long): String = "%.1f s".format(milliseconds / 1000.0)

    fun translateTranscript() {
        // Does nothing while busy, with no transcript, or when no target language is chosen.
        if (busy || transcript.isBlank() || translationLanguage == "Nessuna") return
        viewModelScope.launch {
            busy = true
            translationPercent = 0
            try {
                status = "Rilevamento della lingua e preparazione della traduzione…"
                // fromLanguageTag returns null for a tag ML Kit does not support. The thrown
                // message then becomes the status.
                val detected = withContext(Dispatchers.IO) { detectSourceTag(this@MainScreenViewModel) }
                val source = TranslateLanguage.fromLanguageTag(detected)
                    ?: throw IllegalStateException("Lingua del testo non riconosciuta. Seleziona la lingua parlata prima di trascrivere.")
                val target = TranslateLanguage.fromLanguageTag(targetCode(translationLanguage))
                    ?: throw IllegalStateException("Lingua di destinazione non disponibile.")
                // When source and target are the same, the transcript is copied and no translator
                // is created.
                if (source == target) {
                    translatedTranscript = transcript
                    status = "Il testo è già in $translationLanguage."
                    return@launch
                }

                val options = TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(target)
                    .build()
                // The translator is always closed, also when a step fails.
                val translator = Translation.getClient(options)
                try {
                    status = "Download dei modelli di traduzione (prima volta)…"
                    // The language models are downloaded before translating. The first translation
                    // for a language pair can take longer because of this.
                    withContext(Dispatchers.IO) { downloadTranslationModel(translator) }
                    status = "Traduzione in $translationLanguage…"
                    translatedTranscript = withContext(Dispatchers.IO) { translateText(translator, this@MainScreenViewModel) }
                    status = "Traduzione completata sul dispositivo."
                } finally {
                    translator.close()
                }
            } catch (error: Exception) {
                status = error.localizedMessage ?: "Traduzione non riuscita."
            } finally {
                // Cleared on every path, including the same-language return and failures.
                translationPercent = null
                busy = false
            }
        }
    }

    private suspend fun ensureModel(): File {
        // An unknown selected label falls back to the first model choice.
        val model = modelChoices.find { it.label == selectedModel } ?: modelChoices.first()
        val destination = File(modelDir, model.filename)
        // getValue throws if the filename is missing from modelSizes. A file whose length differs
        // from the expected size, such as a partial download, is downloaded again.
        val expectedSize = modelSizes.getValue(model.filename).toLong()
        if (destination.exists() && destination.length() == expectedSize) {
            return destination
        }
        downloadPercent = 0
        status = "Scaricamento modello ${model.label} (${model.fileSizeLabel})…"
        try {
            withContext(Dispatchers.IO) {
                ensureModelDownloaded(destination, expectedSize, model)
            }
        } finally {
            // The progress bar is hidden even when the download throws. The error still reaches
            // the caller's catch.
            downloadPercent = null
        }
        return destination
    }

    /**
     * Labels without a mapping, including "Rilevamento automatico", return "auto".
     */
    internal fun languageCode(label: String) = when (label) {
        "Italiano" -> "it"
        "English" -> "en"
        "Français" -> "fr"
        "Español" -> "es"
        "Português" -> "pt"
        "Deutsch" -> "de"
        "日本語" -> "ja"
        "中文" -> "zh"
        else -> "auto"
    }

    /**
     * Extra translation targets are mapped here, and every other label falls back to languageCode.
     * If ML Kit does not accept the resulting tag, for example "auto", translateTranscript reports
     * the target as unavailable.
     */
    private fun targetCode(label: String) = when (label) {
        "العربية" -> "ar"; "मराठी" -> "mr"; "বাংলা" -> "bn"; "Bahasa Melayu" -> "ms"; "Hrvatski" -> "hr"; "Беларуская" -> "be"; "Kiswahili" -> "sw"; "Български" -> "bg"; "தமிழ்" -> "ta"; "Cymraeg" -> "cy"; "Latviešu" -> "lv"; "Íslenska" -> "is"
        "中文 (简体)" -> "zh"; "ಕನ್ನಡ" -> "kn"; "Македонски" -> "mk"; "Filipino" -> "tl"; "Slovenčina" -> "sk"; "اردو" -> "ur"; "Eesti" -> "et"; "Malti" -> "mt"; "Norsk" -> "no"; "Shqip" -> "sq"; "Kreyòl ayisyen" -> "ht"; "ગુજરાતી" -> "gu"
        "Slovenščina" -> "sl"; "Lietuvių" -> "lt"; "हिन्दी" -> "hi"; "Tiếng Việt" -> "vi"; "Afrikaans" -> "af"; "עברית" -> "he"; "Gaeilge" -> "ga"; "فارسی" -> "fa"; "ქართული" -> "ka"; "తెలుగు" -> "te"; "Català" -> "ca"; "Esperanto" -> "eo"; "Galego" -> "gl"
        else -> languageCode(label)
    }

    override fun onCleared() {
        // Only a context that was actually loaded is released.
        context?.let { activeContext ->
            // viewModelScope is already cancelled when onCleared runs, so the
            // native context is released on its own IO scope.
            CoroutineScope(Dispatchers.IO).launch {
                activeContext.releaseWhisperContext()
            }
        }
        super.onCleared()
    }

}
