/*
 * Checks that the runtime can serve an AES-based encoder and an RSA-based encoder, and turns each
 * failure into a CryptException whose message names the cipher algorithm or describes the
 * provider. Each encoder is wrapped in a CryptoProviderChecker, and a method on that checker is
 * reached through a call site. Every external call here goes through such a site: the bootstrap
 * method decodes a character string into a class, a member name and a descriptor. The resulting
 * sites, or the errors raised while linking them, are cached in the eleven Linkage slots, one slot
 * per call shape.
 */
package com._1c.license.activator.crypt;

import com._1c.license.activator.internal.crypt.Aes256cbcEncrypt;
import com._1c.license.activator.internal.crypt.CryptoProviderChecker;
import com._1c.license.activator.internal.crypt.ICryptEncoder;
import com._1c.license.activator.internal.crypt.KeyAesException;
import com._1c.license.activator.internal.crypt.KeyRsaException;
import com._1c.license.activator.internal.crypt.RsaEncrypt;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class EncryptChecker {

  /**
   * Runs AES first and RSA second, so an AES failure throws before the RSA encoder is built or
   * checked.
   */
  public final void checkEncryption() throws CryptException {
    checkEncoder(new Aes256cbcEncrypt());
    checkEncoder(new RsaEncrypt(""));
  }

  /**
   * Returns normally only when the checker call completes; every failure handled here leaves as a
   * CryptException carrying the original exception as its cause.
   */
  private void checkEncoder(ICryptEncoder cryptEncoder) {
    CryptoProviderChecker cryptoProviderChecker = new CryptoProviderChecker(cryptEncoder);
    // The nesting matters: providerDescription runs inside the inner handlers and can itself throw
    // NoSuchAlgorithmException or NoSuchPaddingException, which only this outer try catches.
    // Linkage.pass rethrows checked exceptions from the checker call unwrapped, so they can also
    // arrive here.
    try {
      try {
        invokeChecker(cryptoProviderChecker);
        return;
      } catch (KeyAesException ex) {
        String providerInfo = providerDescription(cryptEncoder);
        throw new CryptException(
                IMessagesList.Messages.invalid_key_aes(IMessagesList.Messages.example_jce(), providerInfo), ex);
      } catch (KeyRsaException ex) {
        String providerInfo = providerDescription(cryptEncoder);
        throw new CryptException(
                IMessagesList.Messages.invalid_key_rsa(IMessagesList.Messages.example_jce(), providerInfo), ex);
      }
    } catch (NoSuchAlgorithmException ex) {
      throw new CryptException(
                IMessagesList.Messages.no_such_algorithm(cryptEncoder.getAlgorithmCipher(), IMessagesList.Messages.example_jce()),
                ex);
    } catch (NoSuchPaddingException ex) {
      throw new CryptException(
                IMessagesList.Messages.no_such_padding(cryptEncoder.getAlgorithmCipher(), IMessagesList.Messages.example_jce()),
                ex);
    }
  }

  private static String providerDescription(ICryptEncoder cryptEncoder) throws NoSuchAlgorithmException, NoSuchPaddingException {
    Cipher cipher = cipherOf(cryptEncoder.getAlgorithmCipher());
    Provider provider = providerOf(cipher);
    return toStr(append(appendValue(appendOther(new StringBuilder(), providerText(provider)), EncryptCheckerStrings.decode("")),
            formatDouble(toDouble(provider))));
  }

  /**
   * Builds a ConstantCallSite from two character strings. The key text is packed into four ints,
   * and a keystream derived from them is XORed over the cipher text. The result is a layout: an
   * opcode char, the class-name length, the class name, the member-name length, the member name,
   * and the method descriptor that fills the rest.
   */
  private static Object bootstrap(Object lookup, Object keyText, Object methodType, Object cipherText) {
    MethodHandle methodHandle;
    try {
      // Either argument may be a char[] or a String. The key needs at least eight chars, or the
      // index fails and the catch below reports BootstrapMethodError.
      char[] keyChars = keyText instanceof char[] ? (char[]) keyText : ((String) keyText).toCharArray();
      int[] key = new int[4];
      // Each int joins two chars, with the odd-indexed char in the high half; for example chars 0
      // and 1 form key[0].
      key[0] = keyChars[1] << 16 | keyChars[0];
      key[1] = keyChars[3] << 16 | keyChars[2];
      key[2] = keyChars[5] << 16 | keyChars[4];
      key[3] = keyChars[7] << 16 | keyChars[6];
      char[] data = cipherText instanceof char[] ? (char[]) cipherText : ((String) cipherText).toCharArray();
      int state0 = 0;
      int state1 = 0;
      int state2 = 0;
      int state3 = 0;
      int length = data.length;
      // Decodes the descriptor in place: owner class, member name and method descriptor
      for (int i = 0; i < length; i++) {
        // The four states are stirred for 48 rounds before every block of eight chars (i = 0, 8,
        // 16, ...). They are never reset, so each block depends on all the blocks before it.
        if (i % 8 == 0) {
          for (int round = 0; round <= 47; round++) {
            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
          }
        }
        // Even positions take the high 16 bits of state0 or state2, and odd positions take the low
        // 16 bits of state1 or state3 through the char cast. For example, i = 9 gives i % 8 = 1
        // and uses state1.
        switch (i % 8) {
          case 0:
            data[i] = (char) (state0 >> 16 ^ data[i]);
            break;
          case 1:
            data[i] = (char) (state1 ^ data[i]);
            break;
          case 2:
            data[i] = (char) (state2 >> 16 ^ data[i]);
            break;
          case 3:
            data[i] = (char) (state3 ^ data[i]);
            break;
          case 4:
            data[i] = (char) (state0 >> 16 ^ data[i]);
            break;
          case 5:
            data[i] = (char) (state1 ^ data[i]);
            break;
          case 6:
            data[i] = (char) (state2 >> 16 ^ data[i]);
            break;
          case 7:
            data[i] = (char) (state3 ^ data[i]);
            break;
          default:
            break;
        }
      }
      // data[1] is the class-name length, and the name starts at index 2. If data[1] = 5, the name
      // is data[2..6] and its member-name length sits at data[7].
      Class<?> clazz = Class.forName(new String(data, 2, data[1]));
      MethodHandle found;
      // 0xB8 is the invokestatic opcode
      switch (data[0]) {
        case '\u00b8':
          // Continuing that example with data[7] = 3, the member name is data[8..10], and the
          // descriptor starts at 5 + 3 + 3 = 11 and runs to the end.
          found = ((MethodHandles.Lookup) lookup).findStatic(clazz, new String(data, data[1] + 3, data[data[1] + 2]),
                  MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), EncryptChecker.class.getClassLoader()));
          break;
        default:
          found = ((MethodHandles.Lookup) lookup).findVirtual(clazz, new String(data, data[1] + 3, data[data[1] + 2]),
                  MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), EncryptChecker.class.getClassLoader()));
          break;
      }
      // Adapts the found handle to the type the caller asked for. If the two types cannot be
      // converted, the exception is caught below.
      methodHandle = found.asType((MethodType) methodType);
    } catch (Exception e) {
      // Any failure in decoding, class loading, lookup or adaptation becomes a
      // BootstrapMethodError with no cause attached.
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite(methodHandle);
  }

  /**
   * Slot 0 holds the void(Object) site that runs the check on the CryptoProviderChecker. It is
   * linked on first use.
   */
  private static void invokeChecker(Object checker) {
    Linkage linked = Linkage.cells.get(0);
    // Two threads may both link here; keep stores only the first result, and both use the value it
    // returns.
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                null);
      } catch (LinkageError error) {
        // A linking error is cached, so every later call rethrows the same error instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(checker);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked exceptions included, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 1 caches the handle to a static method of this class with bootstrapType's four-Object
   * shape. Every other slot links through this handle.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptChecker.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is converted to the matching LinkageError, so one error type can be
        // cached and rethrown.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap shape is (lookup, name, call-site type, encoded text); Linkage.site relies on
   * the third position being the type.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
  }

  private static MethodType voidType() {
    return MethodType.methodType(void.class, Object.class);
  }

  /**
   * Slot 2 maps a Cipher to its Provider.
   */
  private static Provider providerOf(Object target) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", providerOfType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      // invokeExact needs the call shape to match the site's type Provider(Object) exactly. The
      // cast and the Object parameter supply that.
      return (Provider) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType providerOfType() {
    return MethodType.methodType(Provider.class, Object.class);
  }

  /**
   * Slot 3 maps the algorithm text to a Cipher.
   */
  private static Cipher cipherOf(Object target) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherOfType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType cipherOfType() {
    return MethodType.methodType(Cipher.class, Object.class);
  }

  /**
   * Slots 4 and 8 both have the String(Object) shape but keep separate sites, because each slot
   * decodes its own descriptor.
   */
  private static String toStr(Object target) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, Object.class);
  }

  /**
   * Slots 5, 6 and 7 share the StringBuilder(Object, Object) shape. Each still links its own
   * target, so their order in providerDescription is what fixes the string's layout.
   */
  private static StringBuilder append(Object builder, Object value) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType appendType() {
    return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
  }

  private static StringBuilder appendValue(Object builder, Object value) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static StringBuilder appendOther(Object builder, Object value) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String providerText(Object target) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 9 takes a primitive double, so its site type must be String(double) for invokeExact to
   * accept the call.
   */
  private static String formatDouble(double value) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatDoubleType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType formatDoubleType() {
    return MethodType.methodType(String.class, double.class);
  }

  private static double toDouble(Object target) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toDoubleType(), ""),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      // The (double) cast makes the call's return type exactly double, which invokeExact requires.
      return (double) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType toDoubleType() {
    return MethodType.methodType(double.class, Object.class);
  }

  // Caches each lazily linked call site, or the error its linking raised
  private static final class Linkage {

    /**
     * One slot per call shape, indices 0 to 10; a null slot means not yet linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first Linkage stored in a slot. The re-read returns that winner even
     * when this caller's own value was discarded.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * Holds either a value or an error. A cached error is thrown again on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the requested MethodType, so the check rejects a site whose target has any
     * other type.
     */
    static Object site(MethodHandle factory, Object... arguments) {
      try {
        Object site = factory.invokeWithArguments(arguments);
        // An Error from the factory passes through unchanged; any other throwable is wrapped in a
        // BootstrapMethodError.
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        else if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a factory whose first parameter is a Lookup and that takes at least two parameters.
     * It returns the factory's result passed through an identity handle of the class in
     * arguments[2].
     */
    static Object constant(MethodHandle factory, Object... arguments) {
      try {
        if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(factory.invokeWithArguments(arguments));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // An existing LinkageError cause is returned as it is, so it is not wrapped twice.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      // The error defaults to IncompatibleClassChangeError and is narrowed by the exception type.
      // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
      // is that exception.
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * The unchecked generic cast lets any Throwable leave without being declared. The return type
     * exists so callers can write throw pass(e) and the compiler sees the path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T)e;
    }
  }
}
