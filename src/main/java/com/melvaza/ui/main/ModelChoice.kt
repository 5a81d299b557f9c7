/*
 * Lists the four selectable speech models by label. Each label is tied to a file name, a download
 * URL built from that name, and a size text for display. modelSizes and modelHashes give the exact
 * byte count and a digest for the same file names, so a new model needs an entry in all three.
 */
package com.melvaza.ui.main

class ModelChoice(
    val label: String,
    val filename: String,
    val url: String,
    val fileSizeLabel: String,
)

private fun modelChoice(label: String, filename: String, fileSizeLabel: String) =
    ModelChoice(label, filename, "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/$filename", fileSizeLabel)

val modelChoices = listOf(
    modelChoice("Tiny · più veloce", "ggml-tiny.bin", "75 MB"),
    modelChoice("Base · bilanciato", "ggml-base.bin", "142 MB"),
    modelChoice("Small · qualità elevata", "ggml-small.bin", "466 MB"),
    modelChoice("Large v3 Turbo · musica", "ggml-large-v3-turbo-q5_0.bin", "547 MB"),
)

/**
 * Tests use these counts: 77691713 for the tiny download and 487601967 for installModel.
 */
val modelSizes = mapOf(
    "ggml-tiny.bin" to 77691713,
    "ggml-base.bin" to 147951465,
    "ggml-small.bin" to 487601967,
    "ggml-large-v3-turbo-q5_0.bin" to 574041195,
)

val modelHashes = mapOf(
    "ggml-tiny.bin" to "be07e048e1e599ad46341c8d2a135645097a538221678b7acdd1b1919c6e1b21",
    "ggml-base.bin" to "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe",
    "ggml-small.bin" to "1be3a9b2063867b937e64e2ec7483364a79917e157fa98c5d94b5c1fffea987b",
    "ggml-large-v3-turbo-q5_0.bin" to "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2",
)

// The first mode is the default; any mode other than the two named in the view model is balanced.
val decodingModes = listOf("Bilanciata", "Massima velocità", "Massima qualità")
