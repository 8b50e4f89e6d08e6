package crypto.envelope;

import kotlin.jvm.internal.Intrinsics;

import java.security.KeyPair;

/**
 * Value holder for one request's key pair and identifiers. All five fields take part in equals,
 * hashCode and toString.
 */
final class ExecutionSession {

  private final String clientPublicKey;

  private final KeyPair keyPair;

  private final String purpose;

  private final String requestId;

  private final String schoolId;

  public ExecutionSession(KeyPair keyPair, String requestId, String clientPublicKey, String schoolId, String purpose) {
    Intrinsics.checkNotNullParameter(keyPair, "keyPair");
    Intrinsics.checkNotNullParameter(requestId, "requestId");
    Intrinsics.checkNotNullParameter(clientPublicKey, "clientPublicKey");
    Intrinsics.checkNotNullParameter(schoolId, "schoolId");
    Intrinsics.checkNotNullParameter(purpose, "purpose");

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
    // Two sessions are equal only when all five fields match, including the KeyPair by its own
    // equals.
    return Intrinsics.areEqual(this.keyPair, executionSession.keyPair) && Intrinsics.areEqual(this.requestId, executionSession.requestId) && Intrinsics.areEqual(this.clientPublicKey, executionSession.clientPublicKey) && Intrinsics.areEqual(this.schoolId, executionSession.schoolId) && Intrinsics.areEqual(this.purpose, executionSession.purpose);
  }

  public int hashCode() {
    // Every field is dereferenced here, so a null field throws NullPointerException.
    return (((((((this.keyPair.hashCode() * 31) + this.requestId.hashCode()) * 31) + this.clientPublicKey.hashCode()) * 31) + this.schoolId.hashCode()) * 31) + this.purpose.hashCode();
  }

  public String toString() {
    // The output includes the KeyPair's own string form and the client public key.
    return "ExecutionSession(keyPair=" + this.keyPair + ", requestId=" + this.requestId + ", clientPublicKey=" + this.clientPublicKey + ", schoolId=" + this.schoolId + ", purpose=" + this.purpose + ")";
  }
}
