/*
 * Translates the app's English UI text into Persian when the current language is "fa", using one
 * fixed table keyed by the English text. t and tf fetch a template through raw and then pass the
 * result to bidi, which adds Unicode embedding controls so Persian lines read right to left while
 * Latin words and numbers inside them stay left to right. dyn handles text built at runtime: it
 * tries exact and ellipsis-adjusted keys, then matches the text against the "%s" patterns and
 * translates each captured piece through itself before handing the pieces to tf. The table never
 * changes, and the pattern list is compiled from it once, on first use.
 */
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
        // MainActivity's screens (ui)
        "Your session has ended. Please sign in again" to ("Your session has ended. Please sign in again" to "نشست شما پایان یافته است. لطفاً دوباره وارد شوید"),
        "Back" to ("Back" to "بازگشت"),
        "CONFIGS" to ("CONFIGS" to "پیکربندی‌ها"),
        "SETTINGS" to ("SETTINGS" to "تنظیمات"),
        "UPLOAD" to ("UPLOAD" to "ارسال"),
        "DOWNLOAD" to ("DOWNLOAD" to "دریافت"),
        "LOG" to ("LOG" to "گزارش"),
        "SPLIT" to ("SPLIT" to "تفکیک"),
        "SCAN" to ("SCAN" to "اسکن"),
        "Tunnel" to ("Tunnel" to "تونل"),
        "applies at the next connect" to ("applies at the next connect" to "در اتصال بعدی اعمال می‌شود"),
        "Logs" to ("Logs" to "گزارش‌ها"),
        "PAUSE" to ("PAUSE" to "توقف"),
        "WRAP" to ("WRAP" to "شکستن خط"),
        "CLEAR" to ("CLEAR" to "پاک کردن"),
        "ALL LEVELS" to ("ALL LEVELS" to "همه‌ی سطح‌ها"),
        "WARNINGS+" to ("WARNINGS+" to "هشدارها و بالاتر"),
        "ERRORS" to ("ERRORS" to "خطاها"),
        "Split tunnel" to ("Split tunnel" to "تونل تفکیکی"),
        "Search apps" to ("Search apps" to "جستجوی برنامه‌ها"),
        "Only the chosen apps use the VPN; with none chosen, every app does." to ("Only the chosen apps use the VPN; with none chosen, every app does." to "فقط برنامه‌های انتخاب‌شده از VPN استفاده می‌کنند؛ اگر هیچ‌کدام انتخاب نشود، همه‌ی برنامه‌ها استفاده می‌کنند."),
        "Every app uses the VPN" to ("Every app uses the VPN" to "همه‌ی برنامه‌ها از VPN استفاده می‌کنند"),
        "%s apps use the VPN: %s" to ("%s apps use the VPN: %s" to "%s برنامه از VPN استفاده می‌کنند: %s"),
        "Scan" to ("Scan" to "اسکن"),
        "Resolvers to check, one per line" to ("Resolvers to check, one per line" to "ریزالورهای مورد بررسی، هر کدام در یک خط"),
        "Addresses to sample from the IP list" to ("Addresses to sample from the IP list" to "تعداد نشانی‌های نمونه از فهرست IP"),
        "Test the best finds through the tunnel and use them" to ("Test the best finds through the tunnel and use them" to "بهترین یافته‌ها را از راه تونل بیازما و به کار ببر"),
        "Ready" to ("Ready" to "آماده"),
        "IP list: %s" to ("IP list: %s" to "فهرست IP: %s"),
        "none" to ("none" to "هیچ"),
        "RESOLVERS" to ("RESOLVERS" to "ریزالورها"),
        "CDN EDGES" to ("CDN EDGES" to "لبه‌های CDN"),
        "START" to ("START" to "شروع"),
        "STOP" to ("STOP" to "توقف"),
        "SHOW ALL" to ("SHOW ALL" to "نمایش همه"),
        "Edge scan finished: %s usable" to ("Edge scan finished: %s usable" to "اسکن لبه‌ها تمام شد: %s قابل استفاده"),
        "Tunnel configs" to ("Tunnel configs" to "پیکربندی‌های تونل"),
        "Paste a config link, JSON or command line" to ("Paste a config link, JSON or command line" to "لینک پیکربندی، JSON یا خط فرمان را بچسبانید"),
        "IMPORT" to ("IMPORT" to "وارد کردن"),
        "%s added, %s already saved, %s failed" to ("%s added, %s already saved, %s failed" to "%s افزوده شد، %s از قبل ذخیره بود، %s ناموفق"),
        "NEW" to ("NEW" to "جدید"),
        "%s resolvers" to ("%s resolvers" to "%s ریزالور"),
        "%s ms" to ("%s ms" to "%s میلی‌ثانیه"),
        "USE" to ("USE" to "استفاده"),
        "TEST" to ("TEST" to "آزمون"),
        "COPY LINK" to ("COPY LINK" to "کپی لینک"),
        "Link copied" to ("Link copied" to "لینک کپی شد"),
        "LOGIN" to ("LOGIN" to "ورود"),
        "DUPLICATE" to ("DUPLICATE" to "تکثیر"),
        "DELETE" to ("DELETE" to "حذف"),
        "TESTING…" to ("TESTING…" to "در حال آزمون…"),
        "%s works: %s ms" to ("%s works: %s ms" to "%s کار می‌کند: %s میلی‌ثانیه"),
        "%s failed: %s" to ("%s failed: %s" to "%s ناموفق بود: %s"),
        "Cancel" to ("Cancel" to "انصراف"),
        "Save" to ("Save" to "ذخیره"),
        "Resolvers" to ("Resolvers" to "ریزالورها"),
        "Resolvers, comma or line separated" to ("Resolvers, comma or line separated" to "ریزالورها، جداشده با ویرگول یا خط"),
        "Login" to ("Login" to "ورود"),
        "SSH user (empty for SOCKS)" to ("SSH user (empty for SOCKS)" to "کاربر SSH (برای SOCKS خالی بگذارید)"),
        "SSH password" to ("SSH password" to "رمز SSH"),
        "SOCKS user" to ("SOCKS user" to "کاربر SOCKS"),
        "SOCKS password" to ("SOCKS password" to "رمز SOCKS"),
        "Name" to ("Name" to "نام"),
        "Tunnel domain" to ("Tunnel domain" to "دامنه‌ی تونل"),
        "New config" to ("New config" to "پیکربندی جدید"),
        "Settings" to ("Settings" to "تنظیمات"),
        "ACCOUNT" to ("ACCOUNT" to "حساب"),
        "No expiry date" to ("No expiry date" to "بدون تاریخ انقضا"),
        "Expires %s" to ("Expires %s" to "انقضا: %s"),
        "Used %s" to ("Used %s" to "مصرف‌شده: %s"),
        "NANA PRO" to ("NANA PRO" to "NANA PRO"),
        "Change password" to ("Change password" to "تغییر رمز عبور"),
        "CRASH REPORTS" to ("CRASH REPORTS" to "گزارش‌های خطا"),
        "Show the crash screen after a crash" to ("Show the crash screen after a crash" to "نمایش صفحه‌ی خطا پس از بسته شدن ناگهانی"),
        "Send crash reports automatically" to ("Send crash reports automatically" to "ارسال خودکار گزارش‌های خطا"),
        "Sign out" to ("Sign out" to "خروج از حساب"),
        "off" to ("off" to "خاموش"),
        "LANTERN" to ("LANTERN" to "LANTERN"),
        "LAST NET" to ("LAST NET" to "LAST NET"),
        "default" to ("default" to "پیش‌فرض"),
        "Current password" to ("Current password" to "رمز عبور فعلی"),
        "New password" to ("New password" to "رمز عبور جدید"),
        "Your password was changed" to ("Your password was changed" to "رمز عبور شما تغییر کرد"),
        "The current password is wrong" to ("The current password is wrong" to "رمز عبور فعلی اشتباه است"),
        "The new password is not valid" to ("The new password is not valid" to "رمز عبور جدید معتبر نیست"),
        "Too many attempts. Please try again later" to ("Too many attempts. Please try again later" to "تلاش‌ها بیش از حد بود. لطفاً بعداً دوباره امتحان کنید"),
        "The password could not be changed" to ("The password could not be changed" to "تغییر رمز عبور ممکن نشد"),
        "Enter your current and new password" to ("Enter your current and new password" to "رمز عبور فعلی و جدید را وارد کنید"),
        "A scan is already running" to ("A scan is already running" to "یک اسکن در حال اجراست"),
        "Starting…" to ("Starting…" to "در حال شروع…"),
        "%s found · %s usable · %s verified · <300 ms %s · <800 ms %s · <2 s %s · slower %s" to ("%s found · %s usable · %s verified · <300 ms %s · <800 ms %s · <2 s %s · slower %s" to "%s یافته · %s قابل استفاده · %s تأییدشده · زیر ۳۰۰ میلی‌ثانیه %s · زیر ۸۰۰ میلی‌ثانیه %s · زیر ۲ ثانیه %s · کندتر %s"),
        "tunnel failed" to ("tunnel failed" to "تونل ناموفق"),
        "tunnel %s ms" to ("tunnel %s ms" to "تونل %s میلی‌ثانیه"),
        "Fastest: %s (%s ms)" to ("Fastest: %s (%s ms)" to "سریع‌ترین: %s (%s میلی‌ثانیه)"),
        "%s resolvers answered" to ("%s resolvers answered" to "%s ریزالور پاسخ داد"),
        "%s more under show all" to ("%s more under show all" to "%s مورد دیگر در «نمایش همه»"),
        "%s: %s of %s checked, %s answered" to ("%s: %s of %s checked, %s answered" to "%s: %s از %s بررسی شد، %s پاسخ داد"),
        "%s now uses %s verified resolvers" to ("%s now uses %s verified resolvers" to "%s اکنون از %s ریزالور تأییدشده استفاده می‌کند"),
        "No usable resolver found" to ("No usable resolver found" to "ریزالور قابل استفاده‌ای پیدا نشد"),
        "Best edge: %s (%s)" to ("Best edge: %s (%s)" to "بهترین لبه: %s (%s)"),
        "%s edges usable" to ("%s edges usable" to "%s لبه قابل استفاده"),
        "Verifying through the tunnel: %s of %s, %s verified" to ("Verifying through the tunnel: %s of %s, %s verified" to "تأیید از راه تونل: %s از %s، %s تأییدشده"),
        "%s of %s edges checked with %s, %s usable" to ("%s of %s edges checked with %s, %s usable" to "%s از %s لبه با %s بررسی شد، %s قابل استفاده"),
        "No usable edge found" to ("No usable edge found" to "لبه‌ی قابل استفاده‌ای پیدا نشد"),
        "%s · %s saved on this network" to ("%s · %s saved on this network" to "%s · %s ذخیره‌شده در این شبکه"),
        "The list is full — delete a config first" to ("The list is full — delete a config first" to "فهرست پر است — اول یک پیکربندی را حذف کنید"),
        "No log lines yet" to ("No log lines yet" to "هنوز گزارشی ثبت نشده است"),
        "↓ %s new" to ("↓ %s new" to "↓ %s مورد جدید"),
        "%s · %s shown · %s lines · %s errors · %s warnings" to ("%s · %s shown · %s lines · %s errors · %s warnings" to "%s · %s نمایش داده‌شده · %s خط · %s خطا · %s هشدار"),
        "RESUME" to ("RESUME" to "ادامه"),
        "Edge addresses to check, one per line" to ("Edge addresses to check, one per line" to "نشانی‌های لبه برای بررسی، هر کدام در یک خط"),
        "Server name (SNI) to test the edges with" to ("Server name (SNI) to test the edges with" to "نام سرور (SNI) برای آزمون لبه‌ها"),
        "Enter the server name (SNI)" to ("Enter the server name (SNI)" to "نام سرور (SNI) را وارد کنید"),
        "PAUSED" to ("PAUSED" to "متوقف"),
        "LIVE" to ("LIVE" to "زنده"),
        "Multiplex connections" to ("Multiplex connections" to "چندگانه‌سازی اتصال‌ها"),
        "Multiplex concurrency" to ("Multiplex concurrency" to "هم‌زمانی چندگانه‌سازی"),
        "Fragmentation" to ("Fragmentation" to "تکه‌تکه کردن"),
        "Custom fragment: length / delay / max splits" to ("Custom fragment: length / delay / max splits" to "تکه‌ی سفارشی: طول / تأخیر / بیشینه‌ی تکه‌ها"),
        "Block QUIC" to ("Block QUIC" to "مسدود کردن QUIC"),
        "Keepalive" to ("Keepalive" to "نگه‌داشتن اتصال"),
        "DNS over HTTPS" to ("DNS over HTTPS" to "DNS روی HTTPS"),
        "Patient connect" to ("Patient connect" to "اتصال صبورانه"),
        "Automatic retries" to ("Automatic retries" to "تلاش‌های خودکار"),
        "Self-heal" to ("Self-heal" to "ترمیم خودکار"),
        "Network nudge" to ("Network nudge" to "تلنگر شبکه"),
        "DNS mode" to ("DNS mode" to "حالت DNS"),
        "DNS through the tunnel" to ("DNS through the tunnel" to "DNS از راه تونل"),
        "Refuse IPv6" to ("Refuse IPv6" to "رد کردن IPv6"),
        "DNS cache" to ("DNS cache" to "حافظه‌ی DNS"),
        "Slipstream congestion control" to ("Slipstream congestion control" to "کنترل ازدحام Slipstream"),
        "Slipstream keepalive (ms, empty for default)" to ("Slipstream keepalive (ms, empty for default)" to "نگه‌داشتن اتصال Slipstream (میلی‌ثانیه، خالی برای پیش‌فرض)"),
        "Resolver choice" to ("Resolver choice" to "انتخاب ریزالور"),
        "Resolvers per query" to ("Resolvers per query" to "ریزالور برای هر پرس‌وجو"),
        "Spread guard" to ("Spread guard" to "محافظ پخش"),
        "Smart timing" to ("Smart timing" to "زمان‌بندی هوشمند"),
        "Hedge silent queries" to ("Hedge silent queries" to "پوشش پرس‌وجوهای بی‌پاسخ"),
        "Drop slow resolvers" to ("Drop slow resolvers" to "کنار گذاشتن ریزالورهای کند"),
        "National network check" to ("National network check" to "بررسی شبکه‌ی ملی"),
        "Network simulation" to ("Network simulation" to "شبیه‌سازی شبکه"),
        "TCP connections per resolver" to ("TCP connections per resolver" to "اتصال‌های TCP برای هر ریزالور"),
        "Channel opens" to ("Channel opens" to "بازکردن‌های کانال"),
        "Channel window (KB, 0 for default)" to ("Channel window (KB, 0 for default)" to "پنجره‌ی کانال (کیلوبایت، ۰ برای پیش‌فرض)"),
        "DNS warm-up queries" to ("DNS warm-up queries" to "پرس‌وجوهای گرم‌کردن DNS"),
        "DNS workers" to ("DNS workers" to "کارگرهای DNS"),
        "DNS worker timeout (ms)" to ("DNS worker timeout (ms)" to "مهلت کارگر DNS (میلی‌ثانیه)"),
        "Recreate stuck DNS workers" to ("Recreate stuck DNS workers" to "بازسازی کارگرهای گیرکرده‌ی DNS"),
        "DNS workers ask" to ("DNS workers ask" to "کارگرهای DNS می‌پرسند از"),
        "Extra core flags (separated by ;)" to ("Extra core flags (separated by ;)" to "پرچم‌های اضافه‌ی هسته (جداشده با ;)"),
        "Automatic MTU scan" to ("Automatic MTU scan" to "اسکن خودکار MTU"),
        "Share scan results with other users" to ("Share scan results with other users" to "اشتراک نتایج اسکن با دیگر کاربران"),
        "Enter a number" to ("Enter a number" to "یک عدد وارد کنید"),
        "Length must be like 10-30 (1–2000 bytes)" to ("Length must be like 10-30 (1–2000 bytes)" to "طول باید مانند 10-30 باشد (۱ تا ۲۰۰۰ بایت)"),
        "Delay must be like 10-20 (0–2000 ms)" to ("Delay must be like 10-20 (0–2000 ms)" to "تأخیر باید مانند 10-20 باشد (۰ تا ۲۰۰۰ میلی‌ثانیه)"),
        "Max splits must be 1–2000, or empty" to ("Max splits must be 1–2000, or empty" to "بیشینه‌ی تکه‌ها باید ۱ تا ۲۰۰۰ یا خالی باشد"),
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
        // Built once, on the first call to dyn, from the immutable table, so it never goes stale.
        // Only keys with a "%s" and a non-blank Persian side qualify. Longest first matters
        // because short patterns also match longer text. "DNSTT works: 120 ms" fits both "%s
        // works: %s ms" and "%s ms". Only trying the longer key first captures "DNSTT" and "120"
        // rather than the single piece "DNSTT works: 120".
        table.keys
            .filter { it.contains("%s") && (table[it]?.second?.isNotBlank() == true) }
            .sortedByDescending { it.length }
            .map { key ->
                val pattern = key.split("%s").joinToString("(.+?)") { Regex.escape(it) }
                // The ^ and $ anchors force the whole trimmed text to match, so find in dyn acts
                // as a full match. DOT_MATCHES_ALL lets a captured argument span line breaks. The
                // key is kept beside the regex so dyn can hand it to tf, which reads the Persian
                // template for it.
                Regex("^$pattern\$", RegexOption.DOT_MATCHES_ALL) to key
            }
    }

    /** The raw translated string (no bidi processing). */
    private fun raw(english: String): String {
        // A null entry means the text is not a key; every branch below then returns the text
        // unchanged.
        val entry = table[english]
        // The value is compared to the codes "en" and "fa". The English side is returned for "en",
        // the Persian side for "fa" unless it is blank, and the input itself for anything else. No
        // bidi controls are added here, so tf can still split the result on its placeholders.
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
        // Empty input returns before the language is even checked.
        if (input.isEmpty()) return input
        // Outside Persian mode, text comes back untouched, including any embedding controls
        // already in it.
        if (AppLanguage.current() != "fa") return input
        // A string still holding "%s" or "%d" is left unwrapped: t on a format key such as
        // "Version %s is available" returns the bare Persian template. LATIN_RUN would otherwise
        // treat the "s" or "d" as a Latin run and put a control between it and the "%", so a later
        // split in tf would no longer find the placeholder. The same check also skips wrapping for
        // a finished string that contains "%s" or "%d" as plain text, for example from a tf
        // argument.
        if (input.contains("%s") || input.contains("%d")) return input // still a raw format template
        // Earlier RLE (U+202B), LRE (U+202A) and PDF (U+202C) marks are removed so that wrapping
        // does not nest when text passes through bidi twice. This happens when dyn translates
        // captured pieces with t and tf then wraps the joined result, or when dyn's fallback
        // receives already wrapped text. The stripped string is what every later return gives
        // back.
        val clean = input.replace("\u202B", "").replace("\u202A", "").replace("\u202C", "")
        // Persian is detected by any character in the Arabic block (U+0600–U+06FF) or the Arabic
        // Presentation Forms blocks (U+FB50–U+FDFF, U+FE70–U+FEFF). Persian digits fall in the
        // first block, while ZWNJ (U+200C) and Latin text do not.
        val hasRtl = clean.any { it.code in 0x0600..0x06FF || it.code in 0xFB50..0xFDFF || it.code in 0xFE70..0xFEFF }
        // With no Arabic-script character, as for "LAST NET" or a bare number, no embedding is
        // added. Past this point each line is wrapped on its own, because a newline ends a bidi
        // paragraph and with it any open embedding; blank lines get no marks. Example: "DNSTT روی
        // WARP روشن است" becomes RLE, LRE DNSTT PDF, " روی ", LRE WARP PDF, " روشن است", PDF.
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
        // Empty text returns at once, before any lookup.
        if (text.isEmpty()) return text
        // English mode skips every step below and returns the text as given, untrimmed; the
        // English sides in the table repeat their keys, so a lookup would give the same text. Any
        // other language runs the steps, but raw and bidi then hand back English text.
        if (AppLanguage.current() == "en") return text
        // 1. Exact
        if (table.containsKey(text)) return t(text)
        // 2. Ellipsis variant: "..." (3 dots) and "…" (U+2026) are tried interchangeably.
        val trimmed = text.trim()
        // Step 1 used the text as given; from here on the trimmed text is used. Only the trailing
        // ellipsis is swapped, so "Sending the report..." becomes "Sending the report…", which is
        // a key.
        val ellipsisSwap = when {
            // Three ASCII dots become the single U+2026 character.
            trimmed.endsWith("...") -> trimmed.dropLast(3) + "…"
            // This branch only runs when the text does not end in three ASCII dots.
            trimmed.endsWith("…")    -> trimmed.dropLast(1) + "..."
            else                       -> null
        }
        // t is called with the swapped key, so the result follows the table's ellipsis style, not
        // the caller's: "Sending..." comes back as "در حال ارسال…", wrapped for bidi.
        if (ellipsisSwap != null && table.containsKey(ellipsisSwap)) return t(ellipsisSwap)
        // 3. Strip a trailing ellipsis and retry; re-append the ellipsis so the visual dots stay.
        val base = trimmed.removeSuffix("…").removeSuffix("...")
        // removeSuffix drops "…" and then "..." at most once each, so "Connected..." gives base
        // "Connected", which is a key. The result is t("Connected") with "…" appended after bidi's
        // closing PDF, outside the RTL embedding. The check base != trimmed limits this step to
        // text that had an ellipsis. Trimmed text without one is not looked up in the table by
        // steps 1 to 3.
        if (base != trimmed && table.containsKey(base)) return t(base) + "…"
        // 4. Static "%s" pattern keys (longest first).
        for ((re, key) in patterns) {
            // Because each regex is anchored, find succeeds only when the whole trimmed text
            // matches; a miss moves on to the next, shorter pattern.
            val m = re.find(trimmed) ?: continue
            // groupValues[0] is the whole match, so drop(1) keeps one capture per placeholder, in
            // order. Each capture goes back through dyn, so a piece that is itself a key gets
            // translated. For example, "DNSTT failed: Connection failed. Tap to retry." matches
            // "%s failed: %s". "DNSTT" has no Arabic script and comes back as is, while the second
            // piece hits the table. Captures exclude the pattern's literal text, so they are
            // shorter than the input, which bounds the recursion.
            val args = m.groupValues.drop(1).map { dyn(it) }
            // The first match wins, and tf builds the result from the key's Persian template with
            // the translated captures. The captured pieces may already be bidi-wrapped, but tf's
            // single bidi call strips their marks before wrapping the whole line once.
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
        // raw supplies the template for the current language, falling back to the key when the
        // translation is missing or blank. Both "%d" and "%s" are then filled the same way, by
        // position, with each argument's toString(). No numeric formatting applies, so an Int 120
        // in a "%d" slot inserts "120".
        val fmt = raw(english).replace("%d", "%s")
        val parts = fmt.split("%s")
        val sb = StringBuilder()
        // Each piece is appended with "%%" turned into "%", a rule that touches only template
        // text, never arguments.
        parts.forEachIndexed { i, part ->
            sb.append(part.replace("%%", "%"))
            if (i < args.size && i < parts.size - 1) sb.append(args[i].toString())
        }
        // The joined string is wrapped once. Its placeholders are gone, so bidi's template check
        // passes unless an argument itself contains "%s" or "%d". In the example, "120" becomes an
        // LTR run inside the RTL line.
        return bidi(sb.toString())
    }
}
