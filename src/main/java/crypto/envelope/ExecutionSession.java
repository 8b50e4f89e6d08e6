/*
 * Immutable value object that ties one request to a key pair, a client public key string, a school
 * id and a purpose. The constructor rejects null for any of the five fields, which lets hashCode
 * call each field's hashCode directly. Equality and hashing cover all five fields.
 * java.security.KeyPair does not override equals, so two sessions are equal only when they share
 * the same KeyPair instance, even if their key material matches.
 */
package crypto.envelope;

import java.security.KeyPair;
import java.util.Objects;

final class ExecutionSession {

  private final String clientPublicKey;

  private final KeyPair keyPair;

  private final String purpose;

  private final String requestId;

  private final String schoolId;

  public ExecutionSession(KeyPair keyPair, String requestId, String clientPublicKey, String schoolId, String purpose) {
    // A null argument throws NullPointerException with the field name as its message, before any
    // field is assigned.
    Objects.requireNonNull(keyPair, "keyPair");
    Objects.requireNonNull(requestId, "requestId");
    Objects.requireNonNull(clientPublicKey, "clientPublicKey");
    Objects.requireNonNull(schoolId, "schoolId");
    Objects.requireNonNull(purpose, "purpose");

    this.keyPair = keyPair;
    this.requestId = requestId;
    this.clientPublicKey = clientPublicKey;
    this.schoolId = schoolId;
    this.purpose = purpose;
  }

  public final String getClientPublicKey() {
    return this.clientPublicKey;
  }

  public final KeyPair getKeyPair() {
    return this.keyPair;
  }

  public final String getPurpose() {
    return this.purpose;
  }

  public final String getRequestId() {
    return this.requestId;
  }

  public final String getSchoolId() {
    return this.schoolId;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ExecutionSession)) {
      return false;
    }
    ExecutionSession executionSession = (ExecutionSession) obj;
    return Objects.equals(this.keyPair, executionSession.keyPair) && Objects.equals(this.requestId, executionSession.requestId) && Objects.equals(this.clientPublicKey, executionSession.clientPublicKey) && Objects.equals(this.schoolId, executionSession.schoolId) && Objects.equals(this.purpose, executionSession.purpose);
  }

  public int hashCode() {
    // Combines the field hashes in constructor order, multiplying by 31 at each step, in line with
    // equals.
    return (((((((this.keyPair.hashCode() * 31) + this.requestId.hashCode()) * 31) + this.clientPublicKey.hashCode()) * 31) + this.schoolId.hashCode()) * 31) + this.purpose.hashCode();
  }

  public String toString() {
    // KeyPair uses Object.toString, so it appears as a class name and hash code, not as key bytes.
    return "ExecutionSession(keyPair=" + this.keyPair + ", requestId=" + this.requestId + ", clientPublicKey=" + this.clientPublicKey + ", schoolId=" + this.schoolId + ", purpose=" + this.purpose + ")";
  }
}
