package org.renlero.app.data

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.util.Base64

object VCFUtils {

    private const val CRLF = "\r\n"

    fun buildVCard(contact: ContactDetail): String = buildString {
        // No photo, no routing params — minimal vCard
        vcfLine("BEGIN:VCARD")
        vcfLine("VERSION:3.0")
        vcfLine("FN:${contact.displayName}")

        // A missing first or last name is taken from displayName split at the first space, e.g.
        // "Ada Lovelace King" gives "Ada" and "Lovelace King". Without a space the last name is
        // "".
        val firstName = contact.firstName.ifEmpty { contact.displayName.split(" ", limit = 2).getOrNull(0) ?: "" }
        val lastName = contact.lastName.ifEmpty { contact.displayName.split(" ", limit = 2).getOrNull(1) ?: "" }
        // N lists the family name before the given name.
        vcfLine("N:$lastName;$firstName;;;")

        // The minimal card keeps only the first phone and the first email.
        contact.phoneNumbers.firstOrNull()?.let { phone ->
            vcfLine("TEL;TYPE=${phoneTypeToVCF(phone.type)}:${phone.value}")
        }
        contact.emails.firstOrNull()?.let { email ->
            vcfLine("EMAIL;TYPE=${emailTypeToVCF(email.type)}:${email.value}")
        }
        contact.organization?.let { org ->
            vcfLine("ORG:${escapeVCF(org)}")
        }

        vcfLine("END:VCARD")
    }

    /**
     * Build a complete vCard from ContactDetail WITH photo, structured fields,
     * and renlero routing properties.
     * [photoJpeg] is emitted as a folded Base64 PHOTO property when present.
     * [sessionId] is emitted as X-RENLERO-SESSION when present.
     */
    fun buildVCardWithPhoto(contact: ContactDetail, photoJpeg: ByteArray? = null, sessionId: String? = null): String = buildString {
        vcfLine("BEGIN:VCARD")
        vcfLine("VERSION:3.0")
        vcfLine("FN:${contact.displayName}")

        // Structured name
        val firstName = contact.firstName.ifEmpty { contact.displayName.split(" ", limit = 2).getOrNull(0) ?: "" }
        val lastName = contact.lastName.ifEmpty { contact.displayName.split(" ", limit = 2).getOrNull(1) ?: "" }
        vcfLine("N:$lastName;$firstName;;;")

        // Phones
        contact.phoneNumbers.forEach { phone ->
            vcfLine("TEL;TYPE=${phoneTypeToVCF(phone.type)}:${phone.value}")
        }
        // Emails
        contact.emails.forEach { email ->
            vcfLine("EMAIL;TYPE=${emailTypeToVCF(email.type)}:${email.value}")
        }
        // Addresses
        contact.addresses.forEach { addr ->
            vcfLine("ADR;TYPE=HOME:;;${escapeVCF(addr.value)};;;;")
        }
        // Work info
        contact.organization?.let { vcfLine("ORG:${escapeVCF(it)}") }
        contact.jobTitle?.let { vcfLine("TITLE:${escapeVCF(it)}") }
        // Birthday
        contact.birthday?.let { vcfLine("BDAY:${it}") }
        // Websites
        contact.websites.forEach { url -> vcfLine("URL:${url}") }
        // Photo (JPEG, Base64 encoded), folded over multiple lines
        if (photoJpeg != null) {
            // foldPhotoBase64 returns no line ending, so the CRLF is added here.
            append(foldPhotoBase64(photoJpeg))
            append(CRLF)
        }
        // Custom routing properties
        vcfLine("X-RENLERO-CONNECT:true")
        if (sessionId != null) {
            vcfLine("X-RENLERO-SESSION:${sessionId}")
        }

        vcfLine("END:VCARD")
    }

    /**
     * Build the share link (…/c/<base64url>) from a vCF string.
     * If [bleSessionId] is provided, appends ?ble=<id> for BLE tap-to-add.
     * If [isMyCard] is true, appends the `mycard=1` flag.
     */
    fun buildRenleRoUrl(vcf: String, bleSessionId: String? = null, isMyCard: Boolean = false): String {
        val vcfBytes = vcf.toByteArray(Charsets.UTF_8)
        // URL_SAFE uses '-' and '_' in place of '+' and '/'. Padding '=' is kept, and NO_WRAP
        // keeps the link on one line.
        val encoded = Base64.encodeToString(vcfBytes, Base64.URL_SAFE or Base64.NO_WRAP)
        val sb = StringBuilder("https://cards.example/c/$encoded")
        var sep = '?'
        // After the first parameter the separator switches to '&'.
        if (bleSessionId != null) { sb.append("${sep}ble=$bleSessionId"); sep = '&' }
        if (isMyCard) { sb.append("${sep}mycard=1") }
        return sb.toString()
    }

    /**
     * Decode a share link (…/c/<base64url>) back to plain vCF text.
     * Returns null if the URL is invalid or decoding fails.
     */
    fun decodeRenleRoUrl(url: String): String? {
        val prefix = "cards.example/c/"
        val start = url.indexOf(prefix).takeIf { it >= 0 } ?: return null
        val encoded = url.substring(start + prefix.length)
            .let { raw -> raw.indexOf('?').let { q -> if (q >= 0) raw.substring(0, q) else raw } }
        return try {
            // Malformed Base64 throws, and the catch turns that into null.
            String(Base64.decode(encoded, Base64.URL_SAFE), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Extract the BLE session id from the `ble=` parameter of a URL.
     * Returns null if the parameter is missing or the id is not 8 characters long.
     */
    fun extractBleSessionId(url: String): String? {
        val bleParam = "ble="
        val bleIndex = url.indexOf(bleParam)
        if (bleIndex == -1) return null
        val start = bleIndex + bleParam.length
        // Take everything up to the next & or end of string
        val end = url.indexOf('&', start).takeIf { it >= 0 } ?: url.length
        val sessionId = url.substring(start, end)
        // Validate: session IDs are 8 characters
        if (sessionId.length == BLEConstants.SESSION_ID_LENGTH) return sessionId
        return null
    }

    /**
     * Returns true if the URL carries the `mycard=1` flag.
     */
    fun extractMyCardFlag(url: String): Boolean {
        return url.contains("mycard=1")
    }

    // ------------------------------------------------------------------
    // Parse
    // ------------------------------------------------------------------

    fun parseVCard(vcf: String): ParsedContact? {
        val lines = unfoldLines(vcf.lines())
        // Lines are unfolded before this check, and an END line is not required.
        if (lines.none { it.uppercase().startsWith("BEGIN:VCARD") }) return null

        var formattedName = ""
        var firstName = ""
        var lastName = ""
        val phones = mutableListOf<ParsedPhone>()
        val emails = mutableListOf<ParsedEmail>()
        val addresses = mutableListOf<String>()
        var organization: String? = null
        var title: String? = null
        var birthday: String? = null
        val websites = mutableListOf<String>()
        var photo: ByteArray? = null

        for (line in lines) {
            val upper = line.uppercase()
            when {
                // The ':' or ';' after the name keeps "N" from also matching NOTE or NICKNAME.
                // TEL, EMAIL, ADR and PHOTO below match on the bare prefix instead.
                upper.startsWith("FN:") || upper.startsWith("FN;") ->
                    formattedName = extractValue(line)
                upper.startsWith("N:") || upper.startsWith("N;") -> {
                    val parts = extractValue(line).split(";")
                    lastName = parts.getOrNull(0) ?: ""
                    firstName = parts.getOrNull(1) ?: ""
                }
                upper.startsWith("TEL") -> {
                    // A TEL without a type defaults to CELL, and an EMAIL without one to HOME.
                    val typeStr = extractParamValue(line, "TYPE") ?: "CELL"
                    val num = extractValue(line)
                    if (num.isNotBlank()) phones.add(ParsedPhone(num, typeStr.uppercase()))
                }
                upper.startsWith("EMAIL") -> {
                    val typeStr = extractParamValue(line, "TYPE") ?: "HOME"
                    val addr = extractValue(line)
                    if (addr.isNotBlank()) emails.add(ParsedEmail(addr, typeStr.uppercase()))
                }
                upper.startsWith("ADR") -> {
                    val parts = splitVCF(extractValue(line))
                    // Build readable address from available parts
                    val addr = parts.drop(2).filter { it.isNotBlank() }.joinToString(", ")
                    if (addr.isNotBlank()) addresses.add(addr)
                }
                upper.startsWith("ORG:") || upper.startsWith("ORG;") -> {
                    val raw = extractValue(line)
                    // ORG value may have sub-values separated by ';' — take first as org, second as title
                    val orgParts = splitVCF(raw)
                    organization = orgParts.firstOrNull()?.takeIf { it.isNotBlank() }
                    // A TITLE line always wins, whatever its position. Here ORG fills the title
                    // only if no TITLE was seen yet, and a later TITLE line overwrites it.
                    if (title == null && orgParts.size > 1) {
                        title = orgParts[1].takeIf { it.isNotBlank() }
                    }
                }
                upper.startsWith("TITLE:") || upper.startsWith("TITLE;") ->
                    title = splitVCF(extractValue(line)).joinToString(";")
                upper.startsWith("BDAY:") || upper.startsWith("BDAY;") ->
                    birthday = extractValue(line)
                upper.startsWith("URL:") || upper.startsWith("URL;") -> {
                    val u = extractValue(line)
                    if (u.isNotBlank()) websites.add(u)
                }
                upper.startsWith("PHOTO") -> {
                    val b64 = extractValue(line)
                    if (b64.isNotBlank()) {
                        // An undecodable photo is ignored, and any earlier photo value is kept.
                        try { photo = Base64.decode(b64, Base64.DEFAULT) } catch (_: Exception) {}
                    }
                }
            }
        }

        // A card with no FN and no N yields null, even if it has phones or emails.
        val displayName = when {
            formattedName.isNotBlank() -> formattedName
            firstName.isNotBlank() || lastName.isNotBlank() ->
                buildString {
                    if (firstName.isNotBlank()) append(firstName)
                    if (firstName.isNotBlank() && lastName.isNotBlank()) append(" ")
                    if (lastName.isNotBlank()) append(lastName)
                }
            else -> return null
        }

        return ParsedContact(
            displayName = displayName,
            firstName = firstName,
            lastName = lastName,
            phones = phones,
            emails = emails,
            addresses = addresses,
            organization = organization,
            title = title,
            birthday = birthday,
            websites = websites,
            photo = photo
        )
    }

    fun parseMultipleVCards(vcf: String): List<ParsedContact> {
        val results = mutableListOf<ParsedContact>()
        val current = StringBuilder()
        var inCard = false
        for (line in vcf.lines()) {
            // The BEGIN line is appended because inCard is set first. A second BEGIN before END
            // discards the partial card.
            if (line.uppercase().startsWith("BEGIN:VCARD")) { inCard = true; current.clear() }
            if (inCard) current.appendLine(line)
            // The END line is appended before parsing. Lines outside BEGIN/END are ignored, and a
            // card without END is never parsed.
            if (line.uppercase().startsWith("END:VCARD")) {
                inCard = false
                parseVCard(current.toString())?.let { results.add(it) }
            }
        }
        return results
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    /**
     * RFC 2425 line folding: a line that begins with a space or tab is a continuation
     * of the previous line. Join them before parsing.
     */
    private fun unfoldLines(lines: List<String>): List<String> {
        val result = mutableListOf<String>()
        for (line in lines) {
            if (line.startsWith(" ") || line.startsWith("\t")) {
                // Continuation: append to previous line (strip the leading whitespace char)
                if (result.isNotEmpty()) result[result.lastIndex] += line.substring(1)
            } else {
                result.add(line)
            }
        }
        return result
    }

    private fun extractValue(line: String): String {
        val colonIdx = line.indexOf(':')
        return if (colonIdx >= 0) line.substring(colonIdx + 1).trim() else ""
    }

    private fun extractParamValue(line: String, param: String): String? {
        val colonIdx = line.indexOf(':')
        if (colonIdx < 0) return null
        val header = line.substring(0, colonIdx).uppercase()
        val paramPrefix = "${param.uppercase()}="
        for (part in header.split(";")) {
            // The header is uppercased, so results are uppercase. A combined "TYPE=WORK,FAX" is
            // returned whole.
            if (part.startsWith(paramPrefix)) return part.removePrefix(paramPrefix)
            // fallback: bare param value
            if (part in listOf("MOBILE", "FAX", "CELL", "HOME", "WORK", "OTHER", "PAGER") && param.uppercase() == "TYPE") {
                return part
            }
        }
        return null
    }

    /**
     * Backslashes must be escaped first. Otherwise the backslashes added for commas, semicolons
     * and newlines would be doubled again.
     */
    private fun escapeVCF(value: String): String =
        value.replace("\\", "\\\\")
            .replace(",", "\\,")
            .replace(";", "\\;")
            .replace("\n", "\\n")

    /**
     * Splits a value at each ';' that escapeVCF left unescaped, and undoes escapeVCF in each part.
     */
    private fun splitVCF(value: String): List<String> {
        val parts = mutableListOf(StringBuilder())
        var escaped = false
        for (c in value) {
            when {
                escaped -> { parts.last().append(if (c == 'n' || c == 'N') '\n' else c); escaped = false }
                c == '\\' -> escaped = true
                c == ';' -> parts.add(StringBuilder())
                else -> parts.last().append(c)
            }
        }
        return parts.map { it.toString() }
    }

    /**
     * Unknown values fall back to OTHER. Combined types are written comma-separated in one TYPE
     * parameter.
     */
    private fun phoneTypeToVCF(type: Int): String = when (type) {
        Phone.TYPE_HOME -> "HOME"
        Phone.TYPE_MOBILE -> "CELL"
        Phone.TYPE_WORK -> "WORK"
        Phone.TYPE_FAX_WORK -> "WORK,FAX"
        Phone.TYPE_FAX_HOME -> "HOME,FAX"
        Phone.TYPE_PAGER -> "PAGER"
        else -> "OTHER"
    }

    private fun emailTypeToVCF(type: Int): String = when (type) {
        Email.TYPE_HOME -> "HOME"
        Email.TYPE_WORK -> "WORK"
        Email.TYPE_MOBILE -> "CELL"
        else -> "OTHER"
    }

    /**
     * Extract the raw PHOTO bytes from a full vCard string.
     */
    fun extractPhotoFromRawVCard(vcfText: String): ByteArray? {
        // Find PHOTO line (may have ENCODING=b or ENCODING=BASE64)
        // Collect continuation lines (folded PHOTO is common with long base64)
        val unfolded = vcfText.replace("\r\n ", "").replace("\r\n\t", "")
            .replace("\n ", "").replace("\n\t", "")
        // Matches only a PHOTO with parameters and an ENCODING=b or BASE64 parameter before the
        // colon, case-insensitive. A bare "PHOTO:" is not matched.
        val photoRegex = Regex("""PHOTO;[^:]*(?:ENCODING=b|ENCODING=BASE64)[^:]*:""", RegexOption.IGNORE_CASE)
        val match = photoRegex.find(unfolded) ?: return null
        // The value ends at the first '\n', else '\r', else end of text. With CRLF input the '\r'
        // stays in the value until the trim below.
        val afterColon = unfolded.indexOf('\n', match.range.last + 1).takeIf { it >= 0 }
            ?: unfolded.indexOf('\r', match.range.last + 1).takeIf { it >= 0 }
            ?: -1
        val b64 = if (afterColon >= 0) {
            unfolded.substring(match.range.last + 1, afterColon)
        } else {
            unfolded.substring(match.range.last + 1)
        }
        return try { Base64.decode(b64.trim(), Base64.DEFAULT) } catch (_: Exception) { null }
    }

    private fun StringBuilder.vcfLine(line: String) {
        append(line)
        append(CRLF)
    }

    /**
     * Encode [photoBytes] as a PHOTO property, folded into chunks of 76 Base64 characters.
     */
    private fun foldPhotoBase64(photoBytes: ByteArray): String {
        // NO_WRAP keeps the encoder from inserting its own line breaks, since folding is done by
        // hand below.
        val photoB64 = Base64.encodeToString(photoBytes, Base64.NO_WRAP)
        val sb = StringBuilder("PHOTO;ENCODING=b;TYPE=JPEG:")
        // Continuation lines start with a single space
        var offset = 0
        while (offset < photoB64.length) {
            if (offset > 0) {
                sb.append(CRLF)   // end previous folded line
                sb.append(' ')     // continuation marker
            }
            // Chunks of 76 characters: 200 Base64 characters give 76, 76 and 48. The first line
            // also carries the property prefix.
            val end = minOf(offset + 76, photoB64.length)
            sb.append(photoB64, offset, end)
            offset = end
        }
        return sb.toString()
    }

}
