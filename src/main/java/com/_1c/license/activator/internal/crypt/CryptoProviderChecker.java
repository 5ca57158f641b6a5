/*
 * Checks that the crypto provider can build and initialize a cipher for the algorithm pair
 * reported by an ICryptEncoder. cryptoTest chooses an RSA or AES path from the key-spec algorithm,
 * builds a key from decoded values and initializes the cipher in encrypt mode, wrapping key
 * rejections in KeyRsaException or KeyAesException. The cipher, key-factory, key and init calls go
 * through private static helpers. Each helper links a CallSite once through bootstrap and caches
 * it, or the LinkageError from linking, in its own slot of the shared Linkage.cells array.
 * bootstrap turns an encoded descriptor into a static or virtual method handle adapted to the
 * helper's type.
 */
package com._1c.license.activator.internal.crypt;

import com.google.common.io.BaseEncoding;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoProviderChecker
{

	/**
	 * Both names are read once from the encoder at construction. cipherAlgorithm only selects the
	 * Cipher, while keySpecAlgorithm chooses the key path and is also the algorithm name given to
	 * the key factory or SecretKeySpec.
	 */
	private final String cipherAlgorithm;
	private final String keySpecAlgorithm;

	public CryptoProviderChecker(ICryptEncoder encoder)
	{
		this.cipherAlgorithm = encoder.getAlgorithmCipher();
		this.keySpecAlgorithm = encoder.getAlgorithmKeySpec();
	}

	public void cryptoTest() throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalArgumentException,
		KeyAesException, KeyRsaException
	{
			// The base-16 decoder is used only on the AES path, to turn hex text into the key and
			// IV bytes.
			var hex = BaseEncoding.base16();
			var cipher = getCipher(this.cipherAlgorithm);

			// string switch dispatched by hash code, then confirmed by equality
			int kind = -1;
			// If the hash does not match, or the equality check fails, kind stays -1 and the
			// second switch throws IllegalArgumentException.
			switch (keySpecHash(this.keySpecAlgorithm)) {
				case 64687:
					if (isAesSpec(this.keySpecAlgorithm, SerializerStrings.decode(""))) {
						kind = 1;
					}
					break;
				case 81440:
					if (isRsaSpec(this.keySpecAlgorithm, SerializerStrings.decode(""))) {
						kind = 0;
					}
					break;
				default:
					break;
			}

			switch (kind) {
				case 0: {
					// Both values are parsed as base 16. Malformed text throws
					// NumberFormatException, which is an IllegalArgumentException and leaves the
					// method unwrapped.
					BigInteger modulus = new BigInteger(SerializerStrings.decode(""), 16);
					BigInteger publicExponent = new BigInteger(SerializerStrings.decode(""), 16);

					RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
					KeyFactory keyFact = newKeyFactory(this.keySpecAlgorithm);
					PublicKey pubKey;

					// Key generation and cipher init share one try, so a rejected spec and a
					// rejected key both surface as the same KeyRsaException.
					try {
						pubKey = generatePublic(keyFact, pubKeySpec);
						initRsa(cipher, Cipher.ENCRYPT_MODE, pubKey);
					} catch (InvalidKeyException | InvalidKeySpecException exception) {
						throw new KeyRsaException(IMessagesList.Messages.invalid_key(), exception);
					}
					break;
				}
				case 1: {
					byte[] keyValueData = hex.decode(SerializerStrings.decode(""));
					byte[] iVectorData = hex.decode(SerializerStrings.decode(""));
					// The key bytes are tagged with keySpecAlgorithm. The IV travels separately in
					// an IvParameterSpec given to init.
					SecretKeySpec key = new SecretKeySpec(keyValueData, this.keySpecAlgorithm);

					try {
						initAes(cipher, Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iVectorData));
					} catch (InvalidKeyException | InvalidAlgorithmParameterException exception) {
						throw new KeyAesException(IMessagesList.Messages.invalid_key(), exception);
					}
					break;
				}
				// Reached only when neither branch of the first switch set kind.
				default: {
					throw new IllegalArgumentException(SerializerStrings.decode(""));
				}
			}
		}

	// Decodes the encoded call-site descriptor and resolves the target method handle.
	private static
		Object
		bootstrap
		(
		Object lookup,
		Object name,
		Object type,
		Object encoded
		)
	{
		MethodHandle handle;

		try {
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			// The four key words are packed from the first eight chars of name, two per int, with
			// the odd-indexed char in the high 16 bits. For example, chars c0 and c1 give key[0] =
			// c1 << 16 | c0. A name shorter than eight chars throws an index error, which the
			// catch turns into BootstrapMethodError.
			int[] key = new int[4];

			
		char[] nameChars = (name instanceof char[]) ? (char[]) name : ((String) name).toCharArray();
		key[0] = (nameChars[1] << 16) | nameChars[0];
		key[1] = (nameChars[3] << 16) | nameChars[2];
		key[2] = (nameChars[5] << 16) | nameChars[4];
		key[3] = (nameChars[7] << 16) | nameChars[6];
					

			
			char[] data = (encoded instanceof char[]) ? (char[]) encoded : ((String) encoded).toCharArray();
			int size = data.length;

			for (int i = 0; i < size; ++i) {
				// At the start of every block of eight chars, the four states run 48 more rounds.
				// The states are never reset, so the mask for each block depends on every block
				// before it.
				if(i % 8 == 0) {
					
		for (int round = 0; round <= 47; round++) {
			state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (key[round % 4] + round);
			state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (key[round % 4] + round);
			state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (key[round % 4] + round);
			state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (key[round % 4] + round);
		}
					
				}
				// Even positions XOR with the high 16 bits of state0 or state2. Odd positions XOR
				// with state1 or state3, whose low 16 bits survive the char cast. Positions 4 to 7
				// reuse the same four values as positions 0 to 3 of the block.
				switch(i % 8) {
					
				case 0: 
					data[i] = (char)(data[i] ^ (state0 >> 16));
					break;
				
				case 1: 
					data[i] = (char)(data[i] ^  state1);
					break;
				
				case 2: 
					data[i] = (char)(data[i] ^ (state2 >> 16));
					break;
				
				case 3: 
					data[i] = (char)(data[i] ^  state3);
					break;
				
				case 4: 
					data[i] = (char)(data[i] ^ (state0 >> 16));
					break;
				
				case 5: 
					data[i] = (char)(data[i] ^  state1);
					break;
				
				case 6: 
					data[i] = (char)(data[i] ^ (state2 >> 16));
					break;
				
				case 7: 
					data[i] = (char)(data[i] ^  state3);
					break;
				
				}
				
			}

			// The decoded layout is: data[0] is a kind code and data[1] is the owner-name length
			// n, followed by the owner name. Next come a member-name length m at n+2, the member
			// name, and the method descriptor as the remainder. With n=5 and m=3, the owner is at
			// 2..6, the name at 8..10 and the descriptor from 11.
			Class<?> owner = Class.forName(new String(data, 2, data[1]));

			// Code 184 resolves a static method. Any other code resolves a virtual one, whose
			// receiver becomes the first handle parameter.
			switch (data[0]) {
				
			case 184: 
				handle = ((MethodHandles.Lookup) lookup).findStatic(
					owner,
					new String(data, data[1] + 3, data[data[1] + 2]),
					MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CryptoProviderChecker.class.getClassLoader())
				);
				
				break;
			
			default: 
				handle = ((MethodHandles.Lookup) lookup).findVirtual(
					owner,
					new String(data, data[1] + 3, data[data[1] + 2]),
					MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CryptoProviderChecker.class.getClassLoader())
				);
				
			}

			// Adapts the handle to the call-site type, for example casting Object parameters to
			// the concrete ones. A mismatch throws and is caught below.
			handle = handle.asType((MethodType) type);
		} catch (Exception e) {
			// Every failure collapses into a BootstrapMethodError that carries no cause.
			throw new BootstrapMethodError();
		}

		// A ConstantCallSite fixes the target, so the cached site never changes after linking.
		return new ConstantCallSite(handle);
	}
	
	private static
		Cipher
		getCipher
		(
			Object transformation
		)
	{
		// Slot 0 holds the linked site. Racing first callers may each link, but keep stores only
		// the first result and both then use it.
		Linkage l = Linkage.cells.get(0);

		if(l == null) {
			try {
				l = Linkage.keep(0, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					cipherType(),
					""
				), null);
			} catch(LinkageError e) {
				// The LinkageError is cached, so later calls rethrow it from get instead of
				// linking again.
				l = Linkage.keep(0, null, e);
			}
		}
		
		try {
			// invokeExact needs the exact type (Object)Cipher, which is why the argument is typed
			// Object and the result is cast.
			return (Cipher)((CallSite)l.get()).getTarget().invokeExact(transformation);
		     } catch(Throwable e) {
			// Rethrows the original throwable unchanged, so NoSuchAlgorithmException and
			// NoSuchPaddingException reach cryptoTest unwrapped.
			throw Linkage.pass(e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to bootstrap that every helper uses for linking. Reflective
		// failures are converted into LinkageErrors by failure.
		Linkage l = Linkage.cells.get(1);

		if(l == null) {
			try {
				l = Linkage.keep(1,
					MethodHandles.lookup().findStatic(
						   CryptoProviderChecker.class, 
						   "",
						   bootstrapType()
					), null);
			} catch(ReflectiveOperationException e) {
				l = Linkage.keep(1, null, Linkage.failure(e));
			} catch(LinkageError e) {
				l = Linkage.keep(1, null, e);
			}
		}

		return (MethodHandle)l.get();
	}

	private static MethodType bootstrapType() {
		Class[] params = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, params);
	}
	
	private static MethodType cipherType() {
		Class[] params = {Object.class};
		return MethodType.methodType(Cipher.class, params);
	}
	
	private static
		int
		keySpecHash
		(
			Object text
		)
	{
		// Slot 2. The site returns an int, which the first switch in cryptoTest compares against
		// its cases.
		Linkage l = Linkage.cells.get(2);

		if(l == null) {
			try {
				l = Linkage.keep(2, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					hashType(),
					""
				), null);
			} catch(LinkageError e) {
				l = Linkage.keep(2, null, e);
			}
		}
		
		try {
			return (int)((CallSite)l.get()).getTarget().invokeExact(text);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType hashType() {
		Class[] params = {Object.class};
		return MethodType.methodType(int.class, params);
	}
	
	private static boolean isAesSpec(
		Object text,
		Object other
	) {
		// Slot 3 shares its type with isRsaSpec but links its own descriptor, so the two cannot
		// share a slot.
		Linkage l = Linkage.cells.get(3);

		if(l == null) {
			try {
				l = Linkage.keep(3, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					matchType(),
					""
				), null);
			} catch(LinkageError e) {
				l = Linkage.keep(3, null, e);
			}
		}
		
		try {
			return (boolean)((CallSite)l.get()).getTarget().invokeExact(text, other);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType matchType() {
		Class[] params = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, params);
	}
	
	private static boolean isRsaSpec(
		Object text,
		Object other
	) {
		// Slot 4, linked with the same two-argument boolean type as isAesSpec.
		Linkage l = Linkage.cells.get(4);

		if(l == null) {
			try {
				l = Linkage.keep(4, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					matchType(),
					""
				), null);
			} catch(LinkageError e) {
				l = Linkage.keep(4, null, e);
			}
		}
		
		try {
			return (boolean)((CallSite)l.get()).getTarget().invokeExact(text, other);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static
		KeyFactory
		newKeyFactory
		(
			Object algorithm
		)
	{
		// Slot 5 yields the KeyFactory used on the RSA path.
		Linkage l = Linkage.cells.get(5);

		if(l == null) {
			try {
				l = Linkage.keep(5, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					keyFactoryType(),
					""
				), null);
			} catch(LinkageError e) {
				l = Linkage.keep(5, null, e);
			}
		}
		
		try {
			return (KeyFactory)((CallSite)l.get()).getTarget().invokeExact(algorithm);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType keyFactoryType() {
		Class[] params = {Object.class};
		return MethodType.methodType(KeyFactory.class, params);
	}
	
	private static
		void
		initRsa
		(
			Object cipher,
			int mode,
			Object key
		) throws InvalidKeyException
	{
		// Slot 6. The void site type lets invokeExact run as a plain statement with no result.
		Linkage l = Linkage.cells.get(6);

		if(l == null) {
			try {
				l = Linkage.keep(6, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					initRsaType(),
					""
				), null);
			} catch(LinkageError e) {
				l = Linkage.keep(6, null, e);
			}
		}
		
		try {
			((CallSite)l.get()).getTarget().invokeExact(cipher, mode, key);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType initRsaType() {
		Class[] params = {Object.class, int.class, Object.class};
		return MethodType.methodType(void.class, params);
	}
	
	private static
		PublicKey
		generatePublic
		(
			Object keyFactory,
			Object keySpec
		) throws InvalidKeySpecException
	{
		// Slot 7. InvalidKeySpecException passes through pass, so cryptoTest can catch it.
		Linkage l = Linkage.cells.get(7);

		if(l == null) {
			try {
				l = Linkage.keep(7, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					publicKeyType(),
					""
				), null);
			} catch(LinkageError e) {
				l = Linkage.keep(7, null, e);
			}
		}
		
		try {
			return (PublicKey)((CallSite)l.get()).getTarget().invokeExact(keyFactory, keySpec);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType publicKeyType() {
		Class[] params = {Object.class, Object.class};
		return MethodType.methodType(PublicKey.class, params);
	}
	
	private static
		void
		initAes
		(
			Object cipher,
			int mode,
			Object key,
			Object params
		) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Slot 8. Both declared exceptions are rethrown as is, for cryptoTest to wrap in
		// KeyAesException.
		Linkage l = Linkage.cells.get(8);

		if(l == null) {
			try {
				l = Linkage.keep(8, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					initAesType(),
					""
				), null);
			} catch(LinkageError e) {
				l = Linkage.keep(8, null, e);
			}
		}
		
		try {
			((CallSite)l.get()).getTarget().invokeExact(cipher, mode, key, params);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType initAesType() {
		Class[] params = {Object.class, int.class, Object.class, Object.class};
		return MethodType.methodType(void.class, params);
	}
	
	/**
	 * Holds either a linked value or the LinkageError raised while linking it. One instance per
	 * slot is kept for the life of the class.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Linkage keep(int i, Object o, LinkageError e) {
			// compareAndSet installs only the first result. Reading the slot back hands every
			// racer the winning instance.
			cells.compareAndSet(i, null, new Linkage(o, e));
			return cells.get(i);
		}

		/**
		 * There are nine slots, indexed 0 to 8, one per helper.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

		Object get() {
			// A failed link is reported on every call, never retried.
			if(error != null) {
				throw error;
			}
			return value;
		}
	
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// The arguments are the lookup, name, call-site type and descriptor, in the order
				// bootstrap expects.
				Object site = bootstrap.invokeWithArguments(args);
				
				if(!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				
				// args[2] is the requested call-site type, and the linked target must match it
				// exactly. Errors pass through, and any other throwable is wrapped in
				// BootstrapMethodError.
				if(!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				
				return site;
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// The bootstrap must take at least two parameters, the first being a Lookup. The
				// result is then passed through an identity handle of class args[2], which
				// converts it to that type or fails.
				if(
					(bootstrap.type().parameterCount() < 2) ||
					(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				) {
					throw new BootstrapMethodError();
				}
				
				return MethodHandles.identity((Class)(args[2])).invoke(bootstrap.invokeWithArguments(args));
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as is. Otherwise IllegalAccessException,
			// NoSuchMethodException and NoSuchFieldException map to their matching errors, and any
			// other exception becomes IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)(e.getCause());
			}
			
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			
			if (e instanceof IllegalAccessException) {
				err = new IllegalAccessError(e.getMessage());
			}
			
			if (e instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(e.getMessage());
			}

			if (e instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(e.getMessage());
			}

			// The cause is the original exception's cause when there is one, else the exception
			// itself.
			err.initCause((e.getCause() == null) ? e : e.getCause());
			return err;
		}
		
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The unchecked generic cast throws t unchanged, even a checked exception. The
			// RuntimeException return type lets callers write throw Linkage.pass(e).
			throw (T) t;
		}
	}

}
