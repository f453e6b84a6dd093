/*
 * Cleans category titles and builds "parent / child" labels, alongside fixed tables that give
 * English category words and phrases in Spanish, Hindi, Urdu, Punjabi and Gujarati. translatePath
 * trims the parent, then sanitizes the child and strips a repeated parent prefix from it through
 * stripParentPrefix, and passes both through translate, which hands the title back unchanged. The
 * private helpers share the same normalized forms: sanitizeTitle collapses pipes and whitespace,
 * normalizeKey reduces a title to the shape of the phrase keys, translateMatch looks up one
 * matched word, and activeLanguage yields the base language code that Labels.valueFor selects by.
 * Nothing here changes after construction.
 */
package com.evnenix.tv

import android.content.Context
import androidx.core.os.ConfigurationCompat
import com.evnenix.tv.data.AppLocaleStorage
import java.util.Locale

// Whether provider-supplied names are translated.
const val TRANSLATE_PROVIDER_NAMES = false

/**
 * Stateless singleton; every map and regex below is built once and only read afterwards, so calls
 * from any thread see the same tables.
 */
object CategoryLabelTranslator {
    /**
     * The five codes are exactly the ones Labels.valueFor recognises; activeLanguage strips region
     * suffixes so that a stored "pa-IN" compares as "pa".
     */
    private val supportedLanguages = setOf("es", "hi", "ur", "pa", "gu")
    /**
     * Matches runs of ASCII letters only, so digits, punctuation and accented letters split words:
     * "Séries" yields the matches "S" and "ries", neither of which is a key in tokenTranslations.
     */
    private val wordRegex = Regex("[A-Za-z]+")

    /**
     * One translated label per supported language; the field order matches the constructor calls
     * in both tables below (Spanish, Hindi, Urdu, Punjabi, Gujarati).
     */
    data class Labels(
        val es: String,
        val hi: String,
        val ur: String,
        val pa: String,
        val gu: String
    ) {
        // Returns null for any code outside the five, which lets a caller fall back to the
        // untranslated text with an elvis operator, as translateMatch does.
        fun valueFor(language: String): String? = when (language) {
            "es" -> es
            "hi" -> hi
            "ur" -> ur
            "pa" -> pa
            "gu" -> gu
            else -> null
        }
    }

    /**
     * Keys are lowercase single words made only of ASCII letters, the only form a wordRegex match
     * can take after Locale.US lowercasing. Spelling variants such as "favorite", "favourites" and
     * the singular and plural of "cartoon" share one set of labels so they render alike.
     */
    private val tokenTranslations = mapOf(
        "all" to Labels("Todo", "सभी", "تمام", "ਸਭ", "બધા"),
        "adult" to Labels("Adultos", "वयस्क", "بالغ", "ਬਾਲਗ", "વયસ્ક"),
        "adventure" to Labels("Aventura", "रोमांच", "ایڈونچر", "ਐਡਵੈਂਚਰ", "સાહસ"),
        "afghan" to Labels("Afgano", "अफ़ग़ान", "افغان", "ਅਫਗਾਨ", "અફઘાન"),
        "america" to Labels("América", "अमेरिका", "امریکہ", "ਅਮਰੀਕਾ", "અમેરિકા"),
        "american" to Labels("Americano", "अमेरिकी", "امریکی", "ਅਮਰੀਕੀ", "અમેરિકન"),
        "and" to Labels("y", "और", "اور", "ਅਤੇ", "અને"),
        "animation" to Labels("Animación", "एनिमेशन", "اینیمیشن", "ਐਨੀਮੇਸ਼ਨ", "એનિમેશન"),
        "arabic" to Labels("Árabe", "अरबी", "عربی", "ਅਰਬੀ", "અરબી"),
        "bangla" to Labels("Bengalí", "बांग्ला", "بنگلہ", "ਬੰਗਲਾ", "બાંગ્લા"),
        "bengali" to Labels("Bengalí", "बंगाली", "بنگالی", "ਬੰਗਾਲੀ", "બંગાળી"),
        "bollywood" to Labels("Bollywood", "बॉलीवुड", "بالی ووڈ", "ਬਾਲੀਵੁੱਡ", "બોલિવૂડ"),
        "business" to Labels("Negocios", "व्यापार", "کاروبار", "ਕਾਰੋਬਾਰ", "વ્યવસાય"),
        "cartoon" to Labels("Dibujos animados", "कार्टून", "کارٹون", "ਕਾਰਟੂਨ", "કાર્ટૂન"),
        "cartoons" to Labels("Dibujos animados", "कार्टून", "کارٹون", "ਕਾਰਟੂਨ", "કાર્ટૂન"),
        "channel" to Labels("Canal", "चैनल", "چینل", "ਚੈਨਲ", "ચેનલ"),
        "channels" to Labels("Canales", "चैनल", "چینلز", "ਚੈਨਲ", "ચેનલ્સ"),
        "chinese" to Labels("Chino", "चीनी", "چینی", "ਚੀਨੀ", "ચાઇનીઝ"),
        "classic" to Labels("Clásico", "क्लासिक", "کلاسک", "ਕਲਾਸਿਕ", "ક્લાસિક"),
        "comedy" to Labels("Comedia", "कॉमेडी", "کامیڈی", "ਕਾਮੇਡੀ", "કોમેડી"),
        "cooking" to Labels("Cocina", "कुकिंग", "کھانا پکانا", "ਕੁਕਿੰਗ", "કુકિંગ"),
        "crime" to Labels("Crimen", "क्राइम", "جرم", "ਕ੍ਰਾਈਮ", "ક્રાઇમ"),
        "devotional" to Labels("Devocional", "भक्ति", "عقیدت", "ਭਗਤੀ", "ભક્તિ"),
        "documentaries" to Labels("Documentales", "डॉक्यूमेंट्री", "دستاویزی", "ਡਾਕੂਮੈਂਟਰੀ", "ડોક્યુમેન્ટરી"),
        "documentary" to Labels("Documental", "डॉक्यूमेंट्री", "دستاویزی", "ਡਾਕੂਮੈਂਟਰੀ", "ડોક્યુમેન્ટરી"),
        "drama" to Labels("Drama", "ड्रामा", "ڈرامہ", "ਡਰਾਮਾ", "ડ્રામા"),
        "dubbed" to Labels("Doblado", "डब्ड", "ڈب شدہ", "ਡੱਬਡ", "ડબ્ડ"),
        "education" to Labels("Educación", "शिक्षा", "تعلیم", "ਸਿੱਖਿਆ", "શિક્ષણ"),
        "educational" to Labels("Educativo", "शैक्षिक", "تعلیمی", "ਸਿੱਖਿਆਤਮਕ", "શૈક્ષણિક"),
        "english" to Labels("Inglés", "अंग्रेज़ी", "انگریزی", "ਅੰਗਰੇਜ਼ੀ", "અંગ્રેજી"),
        "entertainment" to Labels("Entretenimiento", "मनोरंजन", "تفریح", "ਮਨੋਰੰਜਨ", "મનોરંજન"),
        "family" to Labels("Familia", "परिवार", "خاندان", "ਪਰਿਵਾਰ", "પરિવાર"),
        "fantasy" to Labels("Fantasía", "फैंटेसी", "فینٹسی", "ਫੈਂਟਸੀ", "ફેન્ટસી"),
        "favorite" to Labels("Favoritos", "पसंदीदा", "پسندیدہ", "ਮਨਪਸੰਦ", "મનપસંદ"),
        "favorites" to Labels("Favoritos", "पसंदीदा", "پسندیدہ", "ਮਨਪਸੰਦ", "મનપસંદ"),
        "favourite" to Labels("Favoritos", "पसंदीदा", "پسندیدہ", "ਮਨਪਸੰਦ", "મનપસંદ"),
        "favourites" to Labels("Favoritos", "पसंदीदा", "پسندیدہ", "ਮਨਪਸੰਦ", "મનપસંદ"),
        "food" to Labels("Comida", "खाना", "کھانا", "ਭੋਜਨ", "ખોરાક"),
        "french" to Labels("Francés", "फ्रेंच", "فرانسیسی", "ਫ੍ਰੈਂਚ", "ફ્રેન્ચ"),
        "gujarati" to Labels("Gujarati", "गुजराती", "گجراتی", "ਗੁਜਰਾਤੀ", "ગુજરાતી"),
        "history" to Labels("Historial", "इतिहास", "ہسٹری", "ਹਿਸਟਰੀ", "હિસ્ટરી"),
        "hindi" to Labels("Hindi", "हिंदी", "ہندی", "ਹਿੰਦੀ", "હિન્દી"),
        "hollywood" to Labels("Hollywood", "हॉलीवुड", "ہالی ووڈ", "ਹਾਲੀਵੁੱਡ", "હોલિવૂડ"),
        "horror" to Labels("Terror", "हॉरर", "ہارر", "ਹੌਰਰ", "હોરર"),
        "india" to Labels("India", "भारत", "بھارت", "ਭਾਰਤ", "ભારત"),
        "indian" to Labels("Indio", "भारतीय", "بھارتی", "ਭਾਰਤੀ", "ભારતીય"),
        "international" to Labels("Internacional", "अंतरराष्ट्रीय", "بین الاقوامی", "ਅੰਤਰਰਾਸ਼ਟਰੀ", "આંતરરાષ્ટ્રીય"),
        "islamic" to Labels("Islámico", "इस्लामिक", "اسلامی", "ਇਸਲਾਮਿਕ", "ઇસ્લામિક"),
        "kannada" to Labels("Kannada", "कन्नड़", "کنڑ", "ਕੰਨੜ", "કન્નડ"),
        "kids" to Labels("Niños", "बच्चे", "بچے", "ਬੱਚੇ", "બાળકો"),
        "korean" to Labels("Coreano", "कोरियन", "کوریائی", "ਕੋਰੀਅਨ", "કોરિયન"),
        "latest" to Labels("Lo último", "नया", "تازہ ترین", "ਨਵਾਂ", "નવું"),
        "lifestyle" to Labels("Estilo de vida", "लाइफ़स्टाइल", "لائف اسٹائل", "ਲਾਈਫਸਟਾਈਲ", "લાઇફસ્ટાઇલ"),
        "live" to Labels("En vivo", "लाइव", "لائیو", "ਲਾਈਵ", "લાઇવ"),
        "local" to Labels("Local", "स्थानीय", "مقامی", "ਸਥਾਨਕ", "સ્થાનિક"),
        "malayalam" to Labels("Malayalam", "मलयालम", "ملیالم", "ਮਲਿਆਲਮ", "મલયાલમ"),
        "marathi" to Labels("Marathi", "मराठी", "مراٹھی", "ਮਰਾਠੀ", "મરાઠી"),
        "misc" to Labels("Otros", "अन्य", "دیگر", "ਹੋਰ", "અન્ય"),
        "miscellaneous" to Labels("Otros", "अन्य", "دیگر", "ਹੋਰ", "અન્ય"),
        "movie" to Labels("Película", "फिल्म", "مووی", "ਮੂਵੀ", "મૂવી"),
        "movies" to Labels("Películas", "फिल्में", "موویز", "ਮੂਵੀਆਂ", "મૂવીઝ"),
        "music" to Labels("Música", "संगीत", "موسیقی", "ਸੰਗੀਤ", "સંગીત"),
        "national" to Labels("Nacional", "राष्ट्रीय", "قومی", "ਰਾਸ਼ਟਰੀ", "રાષ્ટ્રીય"),
        "nepali" to Labels("Nepalí", "नेपाली", "نیپالی", "ਨੇਪਾਲੀ", "નેપાળી"),
        "news" to Labels("Noticias", "समाचार", "خبریں", "ਖ਼ਬਰਾਂ", "સમાચાર"),
        "old" to Labels("Antiguo", "पुराना", "پرانا", "ਪੁਰਾਣਾ", "જૂનું"),
        "other" to Labels("Otros", "अन्य", "دیگر", "ਹੋਰ", "અન્ય"),
        "others" to Labels("Otros", "अन्य", "دیگر", "ਹੋਰ", "અન્ય"),
        "pakistan" to Labels("Pakistán", "पाकिस्तान", "پاکستان", "ਪਾਕਿਸਤਾਨ", "પાકિસ્તાન"),
        "pakistani" to Labels("Pakistaní", "पाकिस्तानी", "پاکستانی", "ਪਾਕਿਸਤਾਨੀ", "પાકિસ્તાની"),
        "premium" to Labels("Premium", "प्रीमियम", "پریمیم", "ਪ੍ਰੀਮੀਅਮ", "પ્રીમિયમ"),
        "punjabi" to Labels("Punjabi", "पंजाबी", "پنجابی", "ਪੰਜਾਬੀ", "પંજાબી"),
        "radio" to Labels("Radio", "रेडियो", "ریڈیو", "ਰੇਡੀਓ", "રેડિયો"),
        "religion" to Labels("Religión", "धर्म", "مذہب", "ਧਰਮ", "ધર્મ"),
        "religious" to Labels("Religioso", "धार्मिक", "مذہبی", "ਧਾਰਮਿਕ", "ધાર્મિક"),
        "romance" to Labels("Romance", "रोमांस", "رومانس", "ਰੋਮਾਂਸ", "રોમાન્સ"),
        "sci" to Labels("Ciencia", "साइंस", "سائنس", "ਸਾਇੰਸ", "સાયન્સ"),
        "science" to Labels("Ciencia", "विज्ञान", "سائنس", "ਵਿਗਿਆਨ", "વિજ્ઞાન"),
        "series" to Labels("Series", "सीरीज़", "سیریز", "ਸੀਰੀਜ਼", "સિરીઝ"),
        "show" to Labels("Programa", "शो", "شو", "ਸ਼ੋ", "શો"),
        "shows" to Labels("Programas", "शो", "شوز", "ਸ਼ੋ", "શો"),
        "sinhala" to Labels("Sinhala", "सिंहला", "سنہالا", "ਸਿੰਹਲਾ", "સિંહલા"),
        "south" to Labels("Sur", "साउथ", "ساؤتھ", "ਸਾਊਥ", "સાઉથ"),
        "spanish" to Labels("Español", "स्पेनिश", "ہسپانوی", "ਸਪੈਨਿਸ਼", "સ્પેનિશ"),
        "sports" to Labels("Deportes", "खेल", "کھیل", "ਖੇਡਾਂ", "રમતગમત"),
        "tamil" to Labels("Tamil", "तमिल", "تمل", "ਤਮਿਲ", "તમિલ"),
        "telugu" to Labels("Telugu", "तेलुगु", "تیلگو", "ਤੇਲਗੂ", "તેલુગુ"),
        "thriller" to Labels("Suspenso", "थ्रिलर", "تھرلر", "ਥ੍ਰਿਲਰ", "થ્રિલર"),
        "tollywood" to Labels("Tollywood", "टॉलीवुड", "ٹالی ووڈ", "ਟਾਲੀਵੁੱਡ", "ટોલિવૂડ"),
        "turkish" to Labels("Turco", "तुर्की", "ترکی", "ਤੁਰਕੀ", "ટર્કિશ"),
        "tv" to Labels("TV", "टीवी", "ٹی وی", "ਟੀਵੀ", "ટીવી"),
        "urdu" to Labels("Urdu", "उर्दू", "اردو", "ਉਰਦੂ", "ઉર્દૂ"),
        "vip" to Labels("VIP", "वीआईपी", "وی آئی پی", "ਵੀਆਈਪੀ", "વીઆઈપી"),
        "weather" to Labels("Clima", "मौसम", "موسم", "ਮੌਸਮ", "હવામાન"),
        "web" to Labels("Web", "वेब", "ویب", "ਵੈੱਬ", "વેબ"),
        "world" to Labels("Mundo", "विश्व", "دنیا", "ਦੁਨੀਆ", "વિશ્વ")
    )

    /**
     * Keys are lowercase, single-spaced multi-word phrases, the same shape normalizeKey produces;
     * for example "Kids & Family|HD" normalizes to "kids and family hd", so a title reaches an
     * entry here only once it is in that form.
     */
    private val phraseTranslations = mapOf(
        "all channels" to Labels("Todos los canales", "सभी चैनल", "تمام چینلز", "ਸਾਰੇ ਚੈਨਲ", "બધી ચેનલ્સ"),
        "all movies" to Labels("Todo el video", "सभी वीडियो", "تمام ویڈیوز", "ਸਾਰੇ ਵੀਡੀਓ", "બધા વિડિયો"),
        "all video" to Labels("Todo el video", "सभी वीडियो", "تمام ویڈیوز", "ਸਾਰੇ ਵੀਡੀਓ", "બધા વિડિયો"),
        "all tv" to Labels("Toda la TV", "सभी टीवी", "تمام ٹی وی", "ਸਾਰੀ ਟੀਵੀ", "બધું ટીવી"),
        "bollywood movies" to Labels("Películas de Bollywood", "बॉलीवुड फिल्में", "بالی ووڈ موویز", "ਬਾਲੀਵੁੱਡ ਮੂਵੀਆਂ", "બોલિવૂડ મૂવીઝ"),
        "dubbed movies" to Labels("Películas dobladas", "डब्ड फिल्में", "ڈب شدہ موویز", "ਡੱਬਡ ਮੂਵੀਆਂ", "ડબ્ડ મૂવીઝ"),
        "english movies" to Labels("Películas en inglés", "अंग्रेज़ी फिल्में", "انگریزی موویز", "ਅੰਗਰੇਜ਼ੀ ਮੂਵੀਆਂ", "અંગ્રેજી મૂવીઝ"),
        "hindi dubbed" to Labels("Doblado en Hindi", "हिंदी डब्ड", "ہندی ڈب شدہ", "ਹਿੰਦੀ ਡੱਬਡ", "હિન્દી ડબ્ડ"),
        "hindi movies" to Labels("Películas hindi", "हिंदी फिल्में", "ہندی موویز", "ਹਿੰਦੀ ਮੂਵੀਆਂ", "હિન્દી મૂવીઝ"),
        "hollywood movies" to Labels("Películas de Hollywood", "हॉलीवुड फिल्में", "ہالی ووڈ موویز", "ਹਾਲੀਵੁੱਡ ਮੂਵੀਆਂ", "હોલિવૂડ મૂવીઝ"),
        "indian movies" to Labels("Películas indias", "भारतीय फिल्में", "بھارتی موویز", "ਭਾਰਤੀ ਮੂਵੀਆਂ", "ભારતીય મૂવીઝ"),
        "indian tv shows" to Labels("Programas de TV indios", "भारतीय टीवी शो", "بھارتی ٹی وی شوز", "ਭਾਰਤੀ ਟੀਵੀ ਸ਼ੋ", "ભારતીય ટીવી શો"),
        "kids movies" to Labels("Películas para niños", "बच्चों की फिल्में", "بچوں کی موویز", "ਬੱਚਿਆਂ ਦੀਆਂ ਮੂਵੀਆਂ", "બાળકોની મૂવીઝ"),
        "live tv" to Labels("TV en vivo", "लाइव टीवी", "لائیو ٹی وی", "ਲਾਈਵ ਟੀਵੀ", "લાઇવ ટીવી"),
        "movie favorites" to Labels("Películas favoritas", "पसंदीदा फिल्में", "پسندیدہ موویز", "ਮਨਪਸੰਦ ਮੂਵੀਆਂ", "મનપસંદ મૂવીઝ"),
        "movie history" to Labels("Historial de películas", "फिल्म इतिहास", "مووی ہسٹری", "ਮੂਵੀ ਹਿਸਟਰੀ", "મૂવી હિસ્ટરી"),
        "music channels" to Labels("Canales de música", "संगीत चैनल", "موسیقی چینلز", "ਸੰਗੀਤ ਚੈਨਲ", "સંગીત ચેનલ્સ"),
        "news channels" to Labels("Canales de noticias", "समाचार चैनल", "خبریں چینلز", "ਖ਼ਬਰਾਂ ਚੈਨਲ", "સમાચાર ચેનલ્સ"),
        "religious channels" to Labels("Canales religiosos", "धार्मिक चैनल", "مذہبی چینلز", "ਧਾਰਮਿਕ ਚੈਨਲ", "ધાર્મિક ચેનલ્સ"),
        "south dubbed" to Labels("Sur doblado", "साउथ डब्ड", "ساؤتھ ڈب شدہ", "ਸਾਊਥ ਡੱਬਡ", "સાઉથ ડબ્ડ"),
        "south indian" to Labels("Sur de India", "साउथ इंडियन", "ساؤتھ انڈین", "ਸਾਊਥ ਇੰਡੀਅਨ", "સાઉથ ઇન્ડિયન"),
        "south indian movies" to Labels("Películas del sur de India", "साउथ इंडियन फिल्में", "ساؤتھ انڈین موویز", "ਸਾਊਥ ਇੰਡੀਅਨ ਮੂਵੀਆਂ", "સાઉથ ઇન્ડિયન મૂવીઝ"),
        "sports channels" to Labels("Canales deportivos", "खेल चैनल", "کھیل چینلز", "ਖੇਡਾਂ ਚੈਨਲ", "રમતગમત ચેનલ્સ"),
        "tv channels" to Labels("Canales de TV", "टीवी चैनल", "ٹی وی چینلز", "ਟੀਵੀ ਚੈਨਲ", "ટીવી ચેનલ્સ"),
        "tv shows" to Labels("Programas de TV", "टीवी शो", "ٹی وی شوز", "ਟੀਵੀ ਸ਼ੋ", "ટીવી શો"),
        "web series" to Labels("Series web", "वेब सीरीज़", "ویب سیریز", "ਵੈੱਬ ਸੀਰੀਜ਼", "વેબ સિરીઝ")
    )

    /**
     * Returns the title exactly as given, with no sanitizing or lookup, so translatePath's output
     * consists of the caller's own text.
     */
    fun translate(context: Context, title: String): String {
        return title
    }

    /**
     * Builds a breadcrumb label such as "Movies / Hindi"; the child is cleaned against the parent
     * first so a provider that repeats the parent inside the child name does not show it twice.
     */
    fun translatePath(context: Context, parentTitle: String, childTitle: String): String {
        // Only trimmed here, so pipes or doubled spaces inside the parent title survive into the
        // result, unlike the child, which stripParentPrefix sanitizes.
        val parent = parentTitle.trim()
        // Uses the trimmed parent; stripParentPrefix sanitizes it again for the comparison, so a
        // parent like "Live|TV" still matches a child beginning "Live TV".
        val child = stripParentPrefix(childTitle, parent)
        // With no parent there is nothing to join, so the result is just the cleaned child with no
        // leading " / ".
        if (parent.isBlank()) return translate(context, child)
        return "${translate(context, parent)} / ${translate(context, child)}"
    }

    /**
     * Drops the parent name from the start of a title when it stands as a whole leading word or
     * phrase; the result is always the sanitized title or a non-blank tail of it.
     */
    fun stripParentPrefix(title: String, parentTitle: String): String {
        val cleanTitle = sanitizeTitle(title)
        val cleanParent = sanitizeTitle(parentTitle)
        // A blank title or parent leaves nothing to compare, so the sanitized title is returned as
        // is, which may be blank when the input was.
        if (cleanTitle.isBlank() || cleanParent.isBlank()) return cleanTitle
        // The match ignores case, so a child "movies Hindi" under parent "Movies" still loses its
        // prefix.
        if (!cleanTitle.startsWith(cleanParent, ignoreCase = true)) return cleanTitle
        // Rejects a prefix that stops mid-word: parent "Movie" with title "Movies" has a letter on
        // both sides of the cut, so "Movies" is kept. Parent "Kids" with "Kids: Cartoons" passes,
        // since ":" follows, and the trim below leaves "Cartoons".
        if (cleanParent.last().isLetterOrDigit() &&
            cleanTitle.getOrNull(cleanParent.length)?.isLetterOrDigit() == true
        ) return cleanTitle

        // The prefix must end on a word boundary. With parent "Movies", "Movies |
        // Hindi" becomes "Movies Hindi" after sanitizing, then "Hindi". If nothing remains, as
        // when the title equals the parent, the sanitized title is kept so the label never goes
        // empty.
        return cleanTitle.substring(cleanParent.length)
            .trimStart(' ', '-', ':', '/', '|', '>', '_')
            .trim()
            .ifBlank { cleanTitle }
    }

    /**
     * Translates one wordRegex match; an unknown word or a language outside the five keeps the
     * matched text exactly as it appeared, original casing included.
     */
    private fun translateMatch(language: String, match: MatchResult): String {
        // Lowercasing with Locale.US keeps the key stable under locales with special case rules,
        // such as the Turkish dotless i, which would otherwise miss keys like "indian".
        return tokenTranslations[match.value.lowercase(Locale.US)]?.valueFor(language) ?: match.value
    }

    /**
     * Prefers the language stored by AppLocaleStorage and falls back to the first system locale,
     * so an in-app choice overrides the device setting.
     */
    private fun activeLanguage(context: Context): String {
        val stored = AppLocaleStorage.load(context)
        // Keeps only the part before the first "-" or "_": "es_ES" and "es-419" both become "es".
        // A null stored value turns into an empty string and drops through to the system locale.
        val normalizedStored = stored?.substringBefore('-')?.substringBefore('_')?.lowercase(Locale.US).orEmpty()
        if (normalizedStored.isNotBlank()) return normalizedStored

        // Locale.getLanguage already gives the base code without region; when no locale is present
        // the chain ends in an empty string, which matches none of the supported languages.
        return ConfigurationCompat.getLocales(context.resources.configuration)
            .get(0)
            ?.language
            ?.lowercase(Locale.US)
            .orEmpty()
    }

    /**
     * Turns a title into phrase-key form; "&" becomes the word "and" before punctuation is
     * removed, so "News & Sports" yields "news and sports" rather than "news sports".
     */
    private fun normalizeKey(value: String): String {
        // The character class keeps letters and decimal digits in any script, so non-Latin titles
        // keep their text while every other run of characters becomes one space.
        return sanitizeTitle(value)
            .replace("&", " and ")
            .replace(Regex("[^\\p{L}\\p{Nd}]+"), " ")
            .trim()
            .lowercase(Locale.US)
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Shared cleanup for display and comparison: pipes become spaces, any whitespace run (tabs and
     * newlines included) becomes one space, and the ends are trimmed, so "News|| Live " becomes
     * "News Live".
     */
    private fun sanitizeTitle(value: String): String {
        // Pipes are replaced before whitespace is collapsed, so the spaces left by "||" merge with
        // neighbouring spaces into a single one.
        return value
            .replace("|", " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

}
