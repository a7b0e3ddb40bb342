package chat.inorivoice.android

/** Where call audio plays. */
enum class VoiceOutput { Automatic, Speaker, Earpiece }
