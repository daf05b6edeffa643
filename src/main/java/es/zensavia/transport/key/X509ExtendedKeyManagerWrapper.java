/*
 * Pins TLS client authentication to one alias. The wrapper holds a delegate key manager and a
 * fixed alias, always answers chooseClientAlias with that alias, and checks in getClientAliases
 * that the delegate actually offers it. Server-side selection, certificate chains and private keys
 * are passed straight to the delegate, so the pinned alias's chain and key come from it.
 */
package es.zensavia.transport.key;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

public class X509ExtendedKeyManagerWrapper extends X509ExtendedKeyManager {

  private X509ExtendedKeyManager keyManager;
  private String alias;

  public X509ExtendedKeyManagerWrapper(X509ExtendedKeyManager manager, String alias) {
    this.keyManager = manager;
    this.alias = alias;
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    String[] clientAliases = keyManager.getClientAliases(keyType, issuers);

    boolean found = false;
    if (clientAliases != null) {
      for (String clientKeyAlias : clientAliases) {
        if (alias.equals(clientKeyAlias)) {
          found = true;
          break;
        }
      }
    }

    if (!found) {
      throw new IllegalStateException("Not found key with alias:[" + alias + "]");
    }

    return clientAliases;
  }

  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    return alias;
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return keyManager.getServerAliases(keyType, issuers);
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return keyManager.chooseServerAlias(keyType, issuers, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    return keyManager.getCertificateChain(alias);
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    return keyManager.getPrivateKey(alias);
  }
}
