package com.pelritix.vpn

// The translation table, the Latin-run pattern, the lazily built list of format patterns, and
// the code that translates, formats and bidi-wraps text.
object Strings {

    /** English text -> (English, Persian). A blank Persian entry falls back to English. */
    private val table: Map<String, Pair<String, String>> = mapOf(
        "Sign in to your account to continue" to ("Sign in to your account to continue" to "برای ادامه وارد حساب خود شوید"),
        "Enter your username" to ("Enter your username" to "نام کاربری خود را وارد کنید"),
        "Enter your password" to ("Enter your password" to "رمز عبور خود را وارد کنید"),
        "Username" to ("Username" to "نام کاربری"),
        "Password" to ("Password" to "رمز عبور"),
        "Show" to ("Show" to "نمایش"),
        "Hide" to ("Hide" to "پنهان"),
        "Show or hide password" to ("Show or hide password" to "نمایش یا پنهان کردن رمز عبور"),
        "Log in" to ("Log in" to "ورود"),
        "Signing in…" to ("Signing in…" to "در حال ورود…"),
        "Please enter your username and password" to ("Please enter your username and password" to "لطفاً نام کاربری و رمز عبور را وارد کنید"),
        "Could not connect to the server. Please check your internet connection" to ("Could not connect to the server. Please check your internet connection" to "اتصال به سرور ممکن نشد. لطفاً اینترنت خود را بررسی کنید"),
        "Could not save your session on this device. Please try again" to ("Could not save your session on this device. Please try again" to "ذخیره‌ی نشست روی این دستگاه ممکن نشد. لطفاً دوباره تلاش کنید"),
        "Version %s is available" to ("Version %s is available" to "نسخه‌ی %s در دسترس است"),
        "NANA stopped unexpectedly" to ("NANA stopped unexpectedly" to "NANA به‌طور غیرمنتظره متوقف شد"),
        "Last crash report" to ("Last crash report" to "آخرین گزارش خطا"),
        "This is what the app was doing when it failed. Sensitive details are coded. Sending the report lets the developer find and fix the cause." to ("This is what the app was doing when it failed. Sensitive details are coded. Sending the report lets the developer find and fix the cause." to "این کاری است که برنامه هنگام خطا انجام می‌داد. جزئیات حساس کدگذاری شده‌اند. ارسال گزارش به توسعه‌دهنده کمک می‌کند علت را پیدا و رفع کند."),
        "Crash" to ("Crash" to "خطا"),
        "Full report" to ("Full report" to "گزارش کامل"),
        "SEND REPORT" to ("SEND REPORT" to "ارسال گزارش"),
        "COPY" to ("COPY" to "کپی"),
        "SHARE" to ("SHARE" to "اشتراک"),
        "MENU" to ("MENU" to "منو"),
        "OPEN THE APP" to ("OPEN THE APP" to "باز کردن برنامه"),
        "CLOSE" to ("CLOSE" to "بستن"),
        "Close" to ("Close" to "بستن"),
        "Sending…" to ("Sending…" to "در حال ارسال…"),
        "Sending the report…" to ("Sending the report…" to "در حال ارسال گزارش…"),
        "The report was sent to the developer. Thank you." to ("The report was sent to the developer. Thank you." to "گزارش برای توسعه‌دهنده ارسال شد. سپاس."),
        "You must be signed in to send the report" to ("You must be signed in to send the report" to "برای ارسال گزارش باید وارد حساب شوید"),
        "SENT" to ("SENT" to "ارسال شد"),
        "TRY AGAIN" to ("TRY AGAIN" to "تلاش دوباره"),
        "NANA log" to ("NANA log" to "گزارش NANA"),
        "Log copied (%s KB)" to ("Log copied (%s KB)" to "گزارش کپی شد (%s KB)"),
        "Share log" to ("Share log" to "اشتراک گزارش"),
        "Could not write the log: %s" to ("Could not write the log: %s" to "نوشتن گزارش ممکن نشد: %s"),
        "Debug menu" to ("Debug menu" to "منوی اشکال‌زدایی"),
        "Open the app and show its log screen" to ("Open the app and show its log screen" to "باز کردن برنامه و نمایش صفحه‌ی گزارش"),
        "Automatic sending: ON (tap to turn off)" to ("Automatic sending: ON (tap to turn off)" to "ارسال خودکار: روشن (برای خاموش کردن بزنید)"),
        "Automatic sending: OFF (tap to turn on)" to ("Automatic sending: OFF (tap to turn on)" to "ارسال خودکار: خاموش (برای روشن کردن بزنید)"),
        "Crash reports will be sent automatically" to ("Crash reports will be sent automatically" to "گزارش‌های خطا خودکار ارسال می‌شوند"),
        "Crash reports will not be sent automatically" to ("Crash reports will not be sent automatically" to "گزارش‌های خطا خودکار ارسال نمی‌شوند"),
        "Delete this report" to ("Delete this report" to "حذف این گزارش"),
        "Report deleted" to ("Report deleted" to "گزارش حذف شد"),
        "Turn off this crash screen" to ("Turn off this crash screen" to "خاموش کردن این صفحه‌ی خطا"),
        "The crash screen is off. You can turn it on in Settings." to ("The crash screen is off. You can turn it on in Settings." to "صفحه‌ی خطا خاموش است. می‌توانید آن را در تنظیمات روشن کنید."),
        "No crash report is stored" to ("No crash report is stored" to "هیچ گزارش خطایی ذخیره نشده است"),
        "Crash reports" to ("Crash reports" to "گزارش‌های خطا"),
        "The app closed unexpectedly" to ("The app closed unexpectedly" to "برنامه به‌طور غیرمنتظره بسته شد"),
        "Tap to review the report and send it to the developer" to ("Tap to review the report and send it to the developer" to "برای بررسی گزارش و ارسال آن به توسعه‌دهنده بزنید"),
        "The crash screen is not set up in this build" to ("The crash screen is not set up in this build" to "صفحه‌ی خطا در این نسخه فعال نیست"),
        "Disconnected. Tap to connect." to ("Disconnected. Tap to connect." to "قطع است. برای اتصال بزنید."),
        "Connecting." to ("Connecting." to "در حال اتصال."),
        "Connected. Tap to disconnect." to ("Connected. Tap to disconnect." to "متصل است. برای قطع بزنید."),
        "Connection degraded." to ("Connection degraded." to "کیفیت اتصال پایین است."),
        "Connection failed. Tap to retry." to ("Connection failed. Tap to retry." to "اتصال ناموفق بود. برای تلاش دوباره بزنید."),
        "CHAINED" to ("CHAINED" to "زنجیره‌ای"),
        "OFF" to ("OFF" to "خاموش"),
        "N/A" to ("N/A" to "ناموجود"),
        "%s OVER WARP" to ("%s OVER WARP" to "%s روی WARP"),
        "QUAVINOR OVER WARP" to ("QUAVINOR OVER WARP" to "QUAVINOR روی WARP"),
        "%s over WARP is on" to ("%s over WARP is on" to "%s روی WARP روشن است"),
        "%s over WARP is off" to ("%s over WARP is off" to "%s روی WARP خاموش است"),
        "%s over WARP enabled, %s" to ("%s over WARP enabled, %s" to "%s روی WARP فعال شد، %s"),
        "%s over WARP is unavailable: %s" to ("%s over WARP is unavailable: %s" to "%s روی WARP در دسترس نیست: %s"),
        "armed %s inside WARP, %s" to ("armed %s inside WARP, %s" to "%s داخل WARP آماده شد، %s"),
        "for when neither exit IP is accepted" to ("for when neither exit IP is accepted" to "برای وقتی که هیچ‌کدام از IPهای خروجی پذیرفته نمی‌شوند"),
        "Nothing to import — paste a config first" to ("Nothing to import — paste a config first" to "چیزی برای وارد کردن نیست — اول یک پیکربندی بچسبانید"),
        "Could not read this config" to ("Could not read this config" to "این پیکربندی خوانده نشد"),
        "That config is too long to be valid" to ("That config is too long to be valid" to "این پیکربندی برای معتبر بودن بیش از حد طولانی است"),
        "Encrypted SlipNet links are not supported — export a plain slipnet:// link" to ("Encrypted SlipNet links are not supported — export a plain slipnet:// link" to "لینک‌های رمزگذاری‌شده‌ی SlipNet پشتیبانی نمی‌شوند — یک لینک ساده‌ی slipnet:// صادر کنید"),
        "SlipNet profile type \"%s\" is not supported — only DNSTT, VayDNS, Slipstream and Soar (with or without SSH)" to ("SlipNet profile type \"%s\" is not supported — only DNSTT, VayDNS, Slipstream and Soar (with or without SSH)" to "نوع پروفایل SlipNet «%s» پشتیبانی نمی‌شود — فقط DNSTT، VayDNS، Slipstream و Soar (با یا بدون SSH)"),
        "Unknown mode — use dnstt, vaydns or slipstream" to ("Unknown mode — use dnstt, vaydns or slipstream" to "حالت ناشناخته — از dnstt، vaydns یا slipstream استفاده کنید"),
        "Unknown transport — use udp, tcp, dot or doh" to ("Unknown transport — use udp, tcp, dot or doh" to "انتقال ناشناخته — از udp، tcp، dot یا doh استفاده کنید"),
        "Unknown upstream — use socks or ssh" to ("Unknown upstream — use socks or ssh" to "مقصد ناشناخته — از socks یا ssh استفاده کنید"),
        "Unknown record type" to ("Unknown record type" to "نوع رکورد ناشناخته"),
        "The tunnel domain is missing or not valid" to ("The tunnel domain is missing or not valid" to "دامنه‌ی تونل وجود ندارد یا معتبر نیست"),
        "The public key must be 64 hexadecimal characters" to ("The public key must be 64 hexadecimal characters" to "کلید عمومی باید ۶۴ نویسه‌ی هگزادسیمال باشد"),
        "A key file cannot be used — paste the public key as 64 hex characters" to ("A key file cannot be used — paste the public key as 64 hex characters" to "فایل کلید قابل استفاده نیست — کلید عمومی را به‌صورت ۶۴ نویسه‌ی هگز بچسبانید"),
        "Resolver not valid: %s" to ("Resolver not valid: %s" to "ریزالور معتبر نیست: %s"),
        "QNAME length must be %s–%s" to ("QNAME length must be %s–%s" to "طول QNAME باید بین %s و %s باشد"),
        "Rate limit must be 0–%s" to ("Rate limit must be 0–%s" to "محدودیت نرخ باید بین ۰ و %s باشد"),
        "Idle timeout must be %s–%s seconds" to ("Idle timeout must be %s–%s seconds" to "زمان بیکاری باید بین %s و %s ثانیه باشد"),
        "This SSH config has no username or password" to ("This SSH config has no username or password" to "این پیکربندی SSH نام کاربری یا رمز عبور ندارد"),
        "%s has its own SOCKS5 proxy and cannot carry an SSH login" to ("%s has its own SOCKS5 proxy and cannot carry an SSH login" to "%s پروکسی SOCKS5 خودش را دارد و نمی‌تواند ورود SSH را حمل کند"),
        "%s works over %s only" to ("%s works over %s only" to "%s فقط روی %s کار می‌کند"),
        "Server certificate (PEM) or \"insecure\"" to ("Server certificate (PEM) or \"insecure\"" to "گواهی سرور (PEM) یا «insecure»"),
        "Paste the server's cert.pem (the whole text), or type insecure to skip certificate pinning" to ("Paste the server's cert.pem (the whole text), or type insecure to skip certificate pinning" to "فایل cert.pem سرور را (کل متن) بچسبانید، یا برای رد شدن از پین گواهی insecure بنویسید"),
        // DNS tunnel (DnsPro): manager and scan.
        "Server public key (64 hex characters)" to ("Server public key (64 hex characters)" to "کلید عمومی سرور (۶۴ نویسه‌ی هگز)"),
        "The tunnel could not start: %s" to ("The tunnel could not start: %s" to "تونل راه‌اندازی نشد: %s"),
        "Connected" to ("Connected" to "متصل"),
        "Stopped" to ("Stopped" to "متوقف شد"),
        "No DNS config yet — import or add one first" to ("No DNS config yet — import or add one first" to "هنوز پیکربندی DNS ندارید — اول یکی وارد یا اضافه کنید"),
        "The %s core is missing from this build" to ("The %s core is missing from this build" to "هسته‌ی %s در این نسخه وجود ندارد"),
        "Add at least one resolver" to ("Add at least one resolver" to "دست‌کم یک ریزالور اضافه کنید"),
        "Starting the resolvers" to ("Starting the resolvers" to "در حال راه‌اندازی ریزالورها"),
        "None of the resolvers can be used over UDP" to ("None of the resolvers can be used over UDP" to "هیچ‌کدام از ریزالورها روی UDP قابل استفاده نیستند"),
        "None of the resolvers can be used over TCP" to ("None of the resolvers can be used over TCP" to "هیچ‌کدام از ریزالورها روی TCP قابل استفاده نیستند"),
        "Starting the %s core" to ("Starting the %s core" to "در حال راه‌اندازی هسته‌ی %s"),
        "Connecting through the tunnel" to ("Connecting through the tunnel" to "در حال اتصال از راه تونل"),
        "Starting the local proxy" to ("Starting the local proxy" to "در حال راه‌اندازی پروکسی محلی"),
        "The local proxy could not start" to ("The local proxy could not start" to "پروکسی محلی راه‌اندازی نشد"),
        "Checking DNS through the tunnel (%s/%s)" to ("Checking DNS through the tunnel (%s/%s)" to "بررسی DNS از راه تونل (%s/%s)"),
        "Nothing to scan" to ("Nothing to scan" to "چیزی برای اسکن نیست"),
        "Checking resolvers" to ("Checking resolvers" to "در حال بررسی ریزالورها"),
        "Scan finished" to ("Scan finished" to "اسکن تمام شد"),
        "Testing the tunnel through the best resolvers" to ("Testing the tunnel through the best resolvers" to "آزمایش تونل از راه بهترین ریزالورها"),
        // VPN service
        "The VPN permission was not granted" to ("The VPN permission was not granted" to "اجازه‌ی VPN داده نشد"),
        "%s could not connect: %s" to ("%s could not connect: %s" to "%s وصل نشد: %s"),
        "WARP could not start: %s" to ("WARP could not start: %s" to "WARP راه‌اندازی نشد: %s"),
        "No WARP identity" to ("No WARP identity" to "شناسه‌ی WARP وجود ندارد"),
        "The VPN interface could not be created" to ("The VPN interface could not be created" to "رابط VPN ساخته نشد"),
        "The TUN engine could not start" to ("The TUN engine could not start" to "موتور TUN راه‌اندازی نشد"),
        "NanaPro is not enabled for this account" to ("NanaPro is not enabled for this account" to "NanaPro برای این حساب فعال نیست"),
    )


    /**
     * A run of Latin (LTR) tokens separated by single spaces — keeps anchor words like
     * "Save" / "Check Server" in English inside an RTL Persian sentence, and keeps
     * "A / B / C" option labels as one unit so they don't scatter across lines.
     * \u007E = '~'.
     */
    private val LATIN_RUN: Regex = Regex(
        "(?:[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*|\\([A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*(?:[ ](?:/[ ])?[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*)*\\))" +
            "(?:[ ](?:/[ ])?(?:[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*|\\([A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*(?:[ ](?:/[ ])?[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*)*\\)))*"
    )

    /**
     * Format translations ("%s" placeholders with a non-blank Persian text), longest
     * English pattern first, each compiled to an anchored regex capturing the placeholders.
     */
    private val patterns: List<Pair<Regex, String>> by lazy {
        // Keys with a blank Persian entry are left out. Longest first means a more specific
        // pattern wins over a shorter one that would also match.
        table.keys
            .filter { it.contains("%s") && (table[it]?.second?.isNotBlank() == true) }
            .sortedByDescending { it.length }
            .map { key ->
                val pattern = key.split("%s").joinToString("(.+?)") { Regex.escape(it) }
                Regex("^$pattern\$", RegexOption.DOT_MATCHES_ALL) to key
            }
    }

    /** The raw translated string (no bidi processing). */
    private fun raw(english: String): String {
        val entry = table[english]
        return when (AppLanguage.current()) {
            "en" -> entry?.first ?: english
            "fa" -> entry?.second?.takeIf { it.isNotBlank() } ?: english
            else -> english // any other language: the key itself
        }
    }

    /** Translated string, RTL/LTR-isolated so Persian + English/numbers render correctly. */
    fun t(english: String): String = bidi(raw(english))

    /** Wraps Persian text in RTL embedding and isolates Latin/numeric runs as LTR. */
    fun bidi(input: String): String {
        if (input.isEmpty()) return input
        if (AppLanguage.current() != "fa") return input
        if (input.contains("%s") || input.contains("%d")) return input // still a raw format template
        // Existing embedding marks are removed first, so text that is already wrapped (such as
        // recursive dyn results passed into tf) is wrapped again at one level instead of nesting.
        val clean = input.replace("\u202B", "").replace("\u202A", "").replace("\u202C", "")
        // The check covers the Arabic block and Arabic Presentation Forms A and B. Text without
        // any of these characters gets no RTL embedding.
        val hasRtl = clean.any { it.code in 0x0600..0x06FF || it.code in 0xFB50..0xFDFF || it.code in 0xFE70..0xFEFF }
        if (!hasRtl) return clean

        // Each non-blank line is embedded as RTL; every Latin run inside it is embedded as LTR.
        return clean.split("\n").joinToString("\n") { line ->
            if (line.isBlank()) line
            else "\u202B" + LATIN_RUN.replace(line) { "\u202A" + it.value + "\u202C" } + "\u202C"
        }
    }

    /**
     * Translate a string that came from a dynamic source which doesn't necessarily match
     * a static key directly.
     *
     * Resolution order:
     *   1. Direct table hit (exact key).
     *   2. "..." ↔ "…" ellipsis swap on the trimmed text.
     *   3. Trailing ellipsis stripped, translated, and "…" re-appended.
     *   4. "%s" pattern keys (longest first); captured parts are translated recursively.
     *   5. Fallback: return bidi(original) so at least Persian runs get RTL wrapping.
     */
    fun dyn(text: String): String {
        if (text.isEmpty()) return text
        if (AppLanguage.current() == "en") return text
        // 1. Exact
        if (table.containsKey(text)) return t(text)
        // 2. Ellipsis variant: "..." (3 dots) and "…" (U+2026) are tried interchangeably.
        val trimmed = text.trim()
        val ellipsisSwap = when {
            trimmed.endsWith("...") -> trimmed.dropLast(3) + "…"
            trimmed.endsWith("…")    -> trimmed.dropLast(1) + "..."
            else                       -> null
        }
        if (ellipsisSwap != null && table.containsKey(ellipsisSwap)) return t(ellipsisSwap)
        // 3. Strip a trailing ellipsis and retry; re-append the ellipsis so the visual dots stay.
        val base = trimmed.removeSuffix("…").removeSuffix("...")
        // Only tried when an ellipsis was actually removed. "…" is added back even if "..." was
        // the one stripped.
        if (base != trimmed && table.containsKey(base)) return t(base) + "…"
        // 4. Static "%s" pattern keys (longest first).
        for ((re, key) in patterns) {
            // The anchored pattern means find only succeeds when the whole trimmed text matches.
            val m = re.find(trimmed) ?: continue
            // Captured values are translated recursively. The bidi step in tf strips their marks
            // and wraps the result again.
            val args = m.groupValues.drop(1).map { dyn(it) }
            return tf(key, *args.toTypedArray())
        }
        // 5. Last resort: wrap Persian runs in RTL isolation so rendering is correct.
        return bidi(text)
    }

    // ── Language-independent lookups ────
    //
    // These bypass the current-language switch and read the table directly.

    /** English text for a key, regardless of current language. Falls back to the key itself. */
    fun inEnglish(key: String): String = table[key]?.first ?: key

    /** Persian text for a key, regardless of current language. Falls back to the key itself. */
    fun inPersian(key: String): String = table[key]?.second?.takeIf { it.isNotBlank() } ?: key

    /** Translated format string; replaces "%s" placeholders and wraps result in bidi isolation. */
    fun tf(english: String, vararg args: Any): String {
        // "%d" is treated like "%s", so both kinds of placeholder take arguments in order, and
        // every argument is turned into a string with toString().
        val fmt = raw(english).replace("%d", "%s")
        val parts = fmt.split("%s")
        val sb = StringBuilder()
        parts.forEachIndexed { i, part ->
            sb.append(part.replace("%%", "%"))
            // Extra arguments are dropped, and a missing argument leaves an empty spot. For
            // example, "A %s B %s" with one argument gives "A x B ".
            if (i < args.size && i < parts.size - 1) sb.append(args[i].toString())
        }
        return bidi(sb.toString())
    }
}
