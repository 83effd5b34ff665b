package app.adfilter;

import accessibility.watchers.AppWatcher;

import filters.Filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only the shared keyword set; subclasses supply the filtering through Filter<AppWatcher>.
 */
public abstract class AdKeywords implements Filter<AppWatcher> {

    /**
     * Lookup is an exact, case-sensitive match on whole strings, so text checked here must already
     * be in these forms. Repeated entries, such as "anzeige", collapse into one in the set. Some
     * entries contain spaces, so a single word split out of longer text cannot match them.
     */
    public static final Set<String> sponsoredWords = new HashSet<>(Arrays.asList(
            "publicidad", "sponsorisée", "anzeige", "sponsored", "sponsorizat", "gesponsert", "patrocinado", "χορηγία", "sponsorisé", "sponsorizzato",
            "sponsorowany", "gesponsord", "szponzorált", "спонсорований", "спонсируемый", "sponsorlu", "スポンサー付き", "赞助的", "후원된",
            "geborg", "የተደገፈ", "ممول", "спансараваны", "спонсориран", "পৃষ্ঠপোষকতা", "sponzorisan", "patrocinat",
            "sponsoreret", "sponsoreeritud", "babestua", "حمایت شده", "sponsoroitu", "પ્રાયોજિત", "tallafa", "ממומן",
            "प्रायोजित", "sponzoriran", "հովանավորվող", "styrkt", "სპონსორირებული", "демеушілік", "បានឧបត្ថម្ភ", "ಪ್ರಾಯೋಜಿತ",
            "piştgirî kirin", "демөөрчү", "\u0eaa\u0eb0\u0edc\u0eb1\u0e9a\u0eaa\u0eb0\u0edc\u0eb9\u0e99", "remiamas", "sponsorēts", "tohanan'ny", "спонзориран",
            "സ്പോൺസർ ചെയ്ത", "ивээн тэтгэсэн", "ditaja", "အားပေး", "sponset", "deeggarsa", "ପ୍ରଯୋଜିତ",
            "ਪ੍ਰਾਯੋਜਿਤ", "تمویل شوی", "ishyigikiwe", "\u0d85\u0db1\u0dd4\u0d9c\u0dca\u200d\u0dbb\u0dcf\u0dc4\u0d9a", "sponzorovaný", "sponzorirano", "kutsigirwa", "kafaala qaaday",
            "sponsorizuar", "спонзорисан", "sponsrad", "kufadhiliwa", "ஆதரவு", "స్పాన్సర్ చేయబడిన", "сарпарастӣ",
            "สนับสนุน", "sinusuportahan", "سپانسر شدہ", "homiylik qilingan", "được tài trợ", "oxhaswe", "ad", "reclama",
            "reclamă", "anunt", "anunț", "pub", "anuncio", "anzeige", "werbung", "anúncio", "διαφήμιση", "annonce",
            "annuncio", "advertentie", "hirdetés", "реклама", "reklam", "広告", "广告", "광고", "advertensie", "ማስታወቂያ",
            "إعلان", "рэклама", "বিজ্ঞাপন", "oglas", "anunci", "reklaam", "iragarki", "تبلیغ", "mainos", "જાહેરાત", "talla",
            "פרסומת", "विज्ञापन", "գովազդ", "augl\u00fdsing", "რეკლამა", "жарнама", "ផ្សព្វផ្សាយពាណិជ្ជកម្ម", "ಜಾಹೀರಾತು", "ໂຄສະນາ",
            "reklāma", "doka", "പരസ്യം", "зар сурталчилгаа", "iklan", "ကြော်ငြာ", "annonse", "beeksisa", "ବିଜ୍ଞାପନ",
            "ਵਿਗਿਆਪਨ", "اعلان", "itangazo ryamamaza", "දැන්වීම", "shambadziro", "xayeysiis", "reklamë", "annons", "tangazo", "விளம்பரம்", "ప్రకటన",
            "โฆษณา", "anunsyo", "اشتہار", "quảng cáo", "intengiso"
    ));
}
