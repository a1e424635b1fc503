/*
 * Keeps one secret string per account in a private SharedPreferences file, encrypted with AES-GCM
 * under a key held in the Android Keystore. The key is created the first time it is needed. Each
 * entry is stored as Base64 IV, a colon, then Base64 ciphertext with tag. The account name is fed
 * in as additional authenticated data, so a value moved under another account name fails to
 * decrypt. Every public method locks the instance.
 */
package com.ixvoro.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
  private static final String ALIAS = "ixvoro.mail.private.v1";
  private final SharedPreferences prefs;

  SecureStore(Context context) {
    prefs = context.getSharedPreferences("private", Context.MODE_PRIVATE);
  }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The Android Keystore must be loaded, with a null parameter, before it can be queried.
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
      generator.generateKey();
    }
    // Keystore keys cannot be exported, so this returns a handle that only the Keystore can use
    // for encryption.
    return (SecretKey) store.getKey(ALIAS, null);
  }

  synchronized String get(String account) throws Exception {
    String value = prefs.getString(account, null);
    if (value == null) return null;
    // The limit of 2 keeps any later colons inside the ciphertext part, although standard Base64
    // contains none.
    String[] parts = value.split(":", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(),
      new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
    // doFinal throws if the ciphertext, the IV or the account name differs from what was
    // encrypted, because the 128-bit tag no longer matches.
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  synchronized void put(String account, String tokenData) throws Exception {
    // A null value deletes the account entry instead of storing anything.
    if (tokenData == null) {
      if (!prefs.edit().remove(account).commit()) throw new Exception("Stockage indisponible");
      return;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed here, so the provider creates a fresh one for each call; getIV reads it back
    // so it can be stored with the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
    String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
      Base64.encodeToString(cipher.doFinal(tokenData.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    // commit writes synchronously and returns false on failure, which is turned into an exception
    // so a lost write is never silent.
    if (!prefs.edit().putString(account, encoded).commit()) throw new Exception("Stockage indisponible");
  }

  synchronized void clear() {
    // Removes every stored entry but leaves the Keystore key in place for later writes.
    prefs.edit().clear().commit();
  }
}
