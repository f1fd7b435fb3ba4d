/*
 * Keeps the app's login credentials in private SharedPreferences, each encrypted with one AES-GCM
 * key from the Android Keystore and stored as a Base64 IV entry plus a Base64 ciphertext entry.
 * There are three credential slots: an origin-tagged session cookie, a paired credential and a
 * workspace key. Saving either of the last two clears the other two slots, and readAuthSnapshot
 * prefers them in that order. Per-origin MCP tokens live in separate "mcp_<suffix>_iv" and
 * "mcp_<suffix>_ciphertext" entries. Reads that fail to decrypt or validate delete their entries,
 * and retainOnlyOrigin prunes credentials left from a different origin, running once per origin.
 */
package ch.forwardslash.android.auth

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureSessionStore(context: Context) {
  /**
   * The application context is used so the store keeps no reference to the shorter-lived context
   * passed in.
   */
  private val preferences = context.applicationContext.getSharedPreferences(
    PREFERENCES,
    Context.MODE_PRIVATE,
  )

  /**
   * True only when some credential for this origin decrypts and validates, and the check can
   * delete unreadable entries as a side effect.
   */
  fun hasSession(origin: String = "https://portal.example"): Boolean = readAuthSnapshot(origin) != null

  /**
   * Because && binds tighter than ||, the cookie counts only when both its ciphertext and IV
   * exist, while the other slots count on ciphertext alone; nothing is decrypted and no origin is
   * checked.
   */
  internal fun hasStoredCredential(): Boolean =
    preferences.contains(CIPHERTEXT) && preferences.contains(IV) ||
      preferences.contains(PAIRED_CIPHERTEXT) ||
      preferences.contains(WORKSPACE_KEY_CIPHERTEXT)

  // Drops every stored credential that belongs to another origin; runs once per origin.
  fun retainOnlyOrigin(origin: String): Boolean {
    // MIGRATION_KEY remembers the last origin pruned, so a repeat call for that origin returns
    // false without touching storage, while switching origins runs the pruning again.
    if (preferences.getString(MIGRATION_KEY, null) == origin) return false
    var changed = false
    // The cookie slot is checked if any of its three entries exists, and a missing origin entry
    // counts as stale because null never equals the expected origin.
    if (
      (preferences.contains(CIPHERTEXT) || preferences.contains(IV) || preferences.contains(CREDENTIAL_ORIGIN)) &&
      credentialOriginStale(preferences.getString(CREDENTIAL_ORIGIN, null), origin)
    ) {
      clearCookie()
      changed = true
    }
    listOf(
      PAIRED_IV to PAIRED_CIPHERTEXT,
      WORKSPACE_KEY_IV to WORKSPACE_KEY_CIPHERTEXT,
    ).forEach { (ivKey, ciphertextKey) ->
      if (!preferences.contains(ciphertextKey) && !preferences.contains(ivKey)) return@forEach
      // The stored origin is the "origin" string field of the decrypted JSON, so an undecryptable
      // blob or one without that field yields null and the slot is removed.
      val storedOrigin = readSecret(ivKey, ciphertextKey, MAX_CREDENTIAL_BLOB_LENGTH)
        ?.let { text -> runCatching { JSONObject(text).opt("origin") as? String }.getOrNull() }
      if (credentialOriginStale(storedOrigin, origin)) {
        preferences.edit().remove(ivKey).remove(ciphertextKey).commit()
        changed = true
      }
    }
    // For example, with the dev origin the allowed suffix is "canonical_dev", so "mcp_live_iv" is
    // removed and "mcp_canonical_dev_iv" is kept; an unmapped origin gives a null suffix and every
    // MCP entry is removed.
    val staleMcpKeys = staleMcpPreferenceKeys(preferences.all.keys, origin)
    if (staleMcpKeys.isNotEmpty()) {
      preferences.edit().apply { staleMcpKeys.forEach { remove(it) } }.commit()
      changed = true
    }
    // The origin is recorded even when nothing changed, which marks this origin as already pruned.
    preferences.edit().putString(MIGRATION_KEY, origin).commit()
    return changed
  }

  fun hasAnyNativeCredential(): Boolean =
    hasStoredCredential() || preferences.all.keys.any(MCP_PREFERENCE::matches)

  fun clearAllNativeCredentials() {
    clear()
    // Every MCP entry is removed whatever its suffix, unlike retainOnlyOrigin, which keeps the
    // current origin's entries.
    val mcpKeys = preferences.all.keys.filter(MCP_PREFERENCE::matches)
    if (mcpKeys.isNotEmpty()) {
      preferences.edit().apply { mcpKeys.forEach { remove(it) } }.commit()
    }
  }

  /**
   * Returns the cookie only when the stored origin equals the argument exactly; the plaintext must
   * start with the session cookie name followed by "=" and be at most 8192 characters.
   */
  fun readCookieHeader(origin: String = "https://portal.example"): String? {
    if (preferences.getString(CREDENTIAL_ORIGIN, null) != origin) return null
    if (!preferences.contains(CIPHERTEXT) || !preferences.contains(IV)) return null
    return runCatching {
      val iv = Base64.decode(preferences.getString(IV, null), Base64.NO_WRAP)
      val ciphertext = Base64.decode(preferences.getString(CIPHERTEXT, null), Base64.NO_WRAP)
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
      String(cipher.doFinal(ciphertext), Charsets.UTF_8).also { cookie ->
        require(cookie.startsWith("$SESSION_COOKIE=") && cookie.length <= MAX_COOKIE_LENGTH)
      }
    }.getOrElse {
      // Any failure, such as bad Base64, a GCM tag mismatch or a failed check, wipes the whole
      // cookie slot, including its origin.
      clearCookie()
      null
    }
  }

  fun saveSessionCookie(
    setCookieHeaders: List<String>,
    origin: String = "https://portal.example",
  ): Boolean {
    // Origins outside BROWSER_ORIGINS are refused before the headers are examined.
    if (origin !in BROWSER_ORIGINS) return false
    // Keep returns false and leaves storage untouched; Clear wipes the cookie, paired and
    // workspace slots through clear() and returns true; Save falls through to encryption.
    val cookie = when (val update = sessionCookieUpdate(setCookieHeaders)) {
      SessionCookieUpdate.Keep -> return false
      SessionCookieUpdate.Clear -> {
        clear()
        return true
      }
      is SessionCookieUpdate.Save -> update.cookie
    }
    return runCatching {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      // No IV is supplied because the key requires randomized encryption, so the keystore picks
      // one and it is read back from cipher.iv; any exception or a failed commit makes the method
      // return false.
      cipher.init(Cipher.ENCRYPT_MODE, key())
      val ciphertext = cipher.doFinal(cookie.toByteArray(Charsets.UTF_8))
      preferences.edit()
        .putString(CREDENTIAL_ORIGIN, origin)
        .putString(IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .putString(CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .commit()
    }.getOrDefault(false)
  }

  fun readMcpToken(origin: String): String? {
    val suffix = mcpSuffix(origin) ?: return null
    return readSecret("mcp_${suffix}_iv", "mcp_${suffix}_ciphertext", MAX_MCP_TOKEN_LENGTH)
  }

  fun saveMcpToken(origin: String, token: String): Boolean {
    val suffix = mcpSuffix(origin) ?: return false
    // Tokens must be 16 to 1024 characters long with no control characters, so a 15-character
    // token or one containing a newline is rejected without writing.
    if (token.length !in MIN_MCP_TOKEN_LENGTH..MAX_MCP_TOKEN_LENGTH || token.any(Char::isISOControl)) return false
    return writeSecret("mcp_${suffix}_iv", "mcp_${suffix}_ciphertext", token)
  }

  fun clearMcpToken(origin: String) {
    val suffix = mcpSuffix(origin) ?: return
    preferences.edit()
      .remove("mcp_${suffix}_iv")
      .remove("mcp_${suffix}_ciphertext")
      .commit()
  }

  private fun clearCookie() {
    preferences.edit()
      .remove(IV)
      .remove(CIPHERTEXT)
      .remove(CREDENTIAL_ORIGIN)
      .commit()
  }

  /**
   * Returns null when the blob is missing or undecryptable, or when JSON parsing or
   * PairedCredential.stored throws. Only readSecret's decryption failures remove the entries; a
   * parse failure here leaves them in place.
   */
  internal fun readPaired(origin: String): PairedCredential? {
    if (!preferences.contains(PAIRED_CIPHERTEXT)) return null
    return runCatching {
      readSecret(PAIRED_IV, PAIRED_CIPHERTEXT, MAX_CREDENTIAL_BLOB_LENGTH)?.let { text ->
        PairedCredential.stored(JSONObject(text), origin)
      }
    }.getOrNull()
  }

  // A paired credential replaces both the cookie session and any workspace key.
  internal fun savePaired(value: PairedCredential, origin: String): Boolean {
    // The other slots are cleared only after the write succeeded, so a rejected or failed save
    // leaves the existing credentials intact.
    if (!value.valid(origin)) return false
    return writeSecret(PAIRED_IV, PAIRED_CIPHERTEXT, value.json().toString()).also { written ->
      if (written) {
        clearCookie()
        preferences.edit()
          .remove(WORKSPACE_KEY_IV)
          .remove(WORKSPACE_KEY_CIPHERTEXT)
          .commit()
      }
    }
  }

  internal fun readWorkspaceKey(origin: String): WorkspaceKeyCredential? {
    if (!preferences.contains(WORKSPACE_KEY_CIPHERTEXT)) return null
    return runCatching {
      readSecret(WORKSPACE_KEY_IV, WORKSPACE_KEY_CIPHERTEXT, MAX_CREDENTIAL_BLOB_LENGTH)?.let { text ->
        WorkspaceKeyCredential.stored(JSONObject(text), origin)
      }
    }.getOrNull()
  }

  // A workspace key replaces both the cookie session and any paired credential.
  internal fun saveWorkspaceKey(value: WorkspaceKeyCredential, origin: String): Boolean {
    // Like savePaired, the other slots are cleared only when the new blob was actually written.
    if (!value.valid(origin)) return false
    return writeSecret(
      WORKSPACE_KEY_IV,
      WORKSPACE_KEY_CIPHERTEXT,
      value.json().toString(),
    ).also { written ->
      if (written) {
        clearCookie()
        preferences.edit()
          .remove(PAIRED_IV)
          .remove(PAIRED_CIPHERTEXT)
          .commit()
      }
    }
  }

  /**
   * Paired wins over workspace key, which wins over cookie; the "paired:" and "key:" prefixes tag
   * which slot produced the value, while the cookie is returned as is.
   */
  internal fun readAuthSnapshot(origin: String): String? =
    readPaired(origin)?.let { "paired:${it.token}" }
      ?: readWorkspaceKey(origin)?.let { "key:${it.token}" }
      ?: readCookieHeader(origin)

  fun clear() {
    clearCookie()
    preferences.edit()
      .remove(PAIRED_IV)
      .remove(PAIRED_CIPHERTEXT)
      .remove(WORKSPACE_KEY_IV)
      .remove(WORKSPACE_KEY_CIPHERTEXT)
      .commit()
  }

  /**
   * Every call reloads the keystore and reuses the key under KEY_ALIAS, generating it once if
   * absent. The key is an AES key limited to GCM with no padding, randomized encryption, and both
   * encrypt and decrypt purposes.
   */
  private fun key(): SecretKey {
    val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    generator.init(
      KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build(),
    )
    return generator.generateKey()
  }

  // Unreadable or invalid entries are removed so they are not retried.
  private fun readSecret(ivKey: String, ciphertextKey: String, maxLength: Int): String? {
    return runCatching {
      val iv = Base64.decode(preferences.getString(ivKey, null), Base64.NO_WRAP)
      val ciphertext = Base64.decode(preferences.getString(ciphertextKey, null), Base64.NO_WRAP)
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
      String(cipher.doFinal(ciphertext), Charsets.UTF_8).also { secret ->
        require(secret.isNotBlank() && secret.length <= maxLength)
      }
    }.getOrElse {
      preferences.edit().remove(ivKey).remove(ciphertextKey).commit()
      null
    }
  }

  /**
   * Like saveSessionCookie, the IV comes from the keystore-initialized cipher; the result is
   * commit's return value, and any exception gives false.
   */
  private fun writeSecret(ivKey: String, ciphertextKey: String, value: String): Boolean =
    runCatching {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(Cipher.ENCRYPT_MODE, key())
      val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
      preferences.edit()
        .putString(ivKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .putString(ciphertextKey, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .commit()
    }.getOrDefault(false)

  private fun mcpSuffix(origin: String): String? = mcpPreferenceSuffix(origin)

  companion object {
    private const val PREFERENCES = "forwardslash_session_v1"
    private const val IV = "session_iv"
    private const val CIPHERTEXT = "session_ciphertext"
    private const val CREDENTIAL_ORIGIN = "session_origin"
    private const val MIGRATION_KEY = "credential_origin_migration_v1"
    private const val PAIRED_IV = "paired_iv"
    private const val PAIRED_CIPHERTEXT = "paired_ciphertext"
    private const val WORKSPACE_KEY_IV = "workspace_key_iv"
    private const val WORKSPACE_KEY_CIPHERTEXT = "workspace_key_ciphertext"
    // This caps the decrypted JSON of a paired or workspace-key blob at 32768 characters.
    private const val MAX_CREDENTIAL_BLOB_LENGTH = 32 * 1024
    private const val KEY_ALIAS = "forwardslash_session_aes_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val SESSION_COOKIE = "em_session"
    // This is the GCM authentication tag length used for decryption; encryption uses the keystore
    // cipher's default.
    private const val TAG_BITS = 128
    private const val MIN_COOKIE_LENGTH = 24
    private const val MAX_COOKIE_LENGTH = 8192
    private const val MIN_MCP_TOKEN_LENGTH = 16
    private const val MAX_MCP_TOKEN_LENGTH = 1024
  }
}

/**
 * Only these two origins map to a suffix; any other origin gives null, which makes the MCP read,
 * save and clear methods no-ops.
 */
fun mcpPreferenceSuffix(origin: String): String? = when (origin) {
  "https://app.example" -> "live"
  "https://dev.app.example" -> "canonical_dev"
  else -> null
}

/**
 * A null stored origin always counts as stale.
 */
fun credentialOriginStale(storedOrigin: String?, expected: String): Boolean =
  storedOrigin != expected

fun staleMcpPreferenceKeys(keys: Collection<String>, expectedOrigin: String): Set<String> {
  val allowed = mcpPreferenceSuffix(expectedOrigin)
  return keys.filter { key ->
    val suffix = MCP_PREFERENCE.matchEntire(key)?.groupValues?.get(1)
    suffix != null && suffix != allowed
  }.toSet()
}

/**
 * The pattern is anchored at both ends and allows only lowercase letters and underscores in the
 * suffix.
 */
private val MCP_PREFERENCE = Regex("^mcp_([a-z_]+)_(iv|ciphertext)$")
