/*
 * Holds a user id, the Algorithm its template is in and the template bytes. HasAlgorithm and
 * HasTemplate let Matcher.matches take it as a candidate, and the template is handed out only as a
 * clone.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

public class Fingerprint implements HasAlgorithm, HasTemplate {
   public final int user_id;
   private final Algorithm algorithm;
   private final byte[] template;

   public Fingerprint(int user_id, Algorithm algorithm, byte[] template) {
      this.user_id = user_id;
      this.algorithm = algorithm;
      this.template = template;
   }

   @Override
   public Algorithm getAlgorithm() {
      return algorithm;
   }

   @Override
   public byte[] cloneTemplate() {
      return template.clone();
   }
}
