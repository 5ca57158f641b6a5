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
			var hex = BaseEncoding.base16();
			var cipher = getCipher(this.cipherAlgorithm);

			// string switch dispatched by hash code, then confirmed by equality
			int kind = -1;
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
					BigInteger modulus = new BigInteger(SerializerStrings.decode(""), 16);
					BigInteger publicExponent = new BigInteger(SerializerStrings.decode(""), 16);

					RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
					KeyFactory keyFact = newKeyFactory(this.keySpecAlgorithm);
					PublicKey pubKey;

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
					SecretKeySpec key = new SecretKeySpec(keyValueData, this.keySpecAlgorithm);

					try {
						initAes(cipher, Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iVectorData));
					} catch (InvalidKeyException | InvalidAlgorithmParameterException exception) {
						throw new KeyAesException(IMessagesList.Messages.invalid_key(), exception);
					}
					break;
				}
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
		Object lk,
		Object cg,
		Object tf,
		Object bs
		)
	{
		MethodHandle mh;

		try {
			int r0 = 0;
			int r1 = 0;
			int r2 = 0;
			int r3 = 0;
			int[] k = new int[4];

			
		char[] cga = (cg instanceof char[]) ? (char[]) cg : ((String) cg).toCharArray();
		k[0] = ((int)(cga[1]) << 16) | (int)(cga[0]);
		k[1] = ((int)(cga[3]) << 16) | (int)(cga[2]);
		k[2] = ((int)(cga[5]) << 16) | (int)(cga[4]);
		k[3] = ((int)(cga[7]) << 16) | (int)(cga[6]);
					

			
			char data[] = (bs instanceof char[]) ? (char[]) bs : ((String) bs).toCharArray();
			int size = data.length;

			for (int i = 0; i < size; ++i) {
				if(i % 8 == 0) {
					
		for (int b = 0; b <= 47; b++) {
			r1 += r0 + ((r0 << 6) ^ (r0 >> 8)) + (k[b % 4] + b);
			r0 += r1 + ((r1 << 6) ^ (r1 >> 8)) + (k[b % 4] + b);
			r3 += r2 + ((r2 << 6) ^ (r2 >> 8)) + (k[b % 4] + b);
			r2 += r3 + ((r3 << 6) ^ (r3 >> 8)) + (k[b % 4] + b);
		}
					
				}
				switch(i % 8) {
					
				case 0: 
					data[i] = (char)(data[i] ^ (r0 >> 16));
					break;
				
				case 1: 
					data[i] = (char)(data[i] ^  r1);
					break;
				
				case 2: 
					data[i] = (char)(data[i] ^ (r2 >> 16));
					break;
				
				case 3: 
					data[i] = (char)(data[i] ^  r3);
					break;
				
				case 4: 
					data[i] = (char)(data[i] ^ (r0 >> 16));
					break;
				
				case 5: 
					data[i] = (char)(data[i] ^  r1);
					break;
				
				case 6: 
					data[i] = (char)(data[i] ^ (r2 >> 16));
					break;
				
				case 7: 
					data[i] = (char)(data[i] ^  r3);
					break;
				
				}
				
			}

			Class<?> ref = Class.forName(new String(data, (int)(2), (int)(data[1])));

			switch (data[0]) {
				
			case 184: 
				mh = ((MethodHandles.Lookup) lk).findStatic(
					ref,
					new String(data, (int)(data[1] + 3), (int)(data[(int)(data[1] + 2)])),
					MethodType.fromMethodDescriptorString(new String(data, (int)(data[1] + data[(int)(data[1] + 2)] + 3), (int)(data.length - (data[1] + data[(int)(data[1] + 2)] + 3))), CryptoProviderChecker.class.getClassLoader())
				);
				
				break;
			
			default: 
				mh = ((MethodHandles.Lookup) lk).findVirtual(
					ref,
					new String(data, (int)(data[1] + 3), (int)(data[(int)(data[1] + 2)])),
					MethodType.fromMethodDescriptorString(new String(data, (int)(data[1] + data[(int)(data[1] + 2)] + 3), (int)(data.length - (data[1] + data[(int)(data[1] + 2)] + 3))), CryptoProviderChecker.class.getClassLoader())
				);
				
			}

			mh = mh.asType((MethodType)(tf));
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}

		return new ConstantCallSite(mh);
	}
	
	private static
		Cipher
		getCipher
		(
			java.lang.Object p0
		)
	{
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(0);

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
				l = Linkage.keep(0, null, e);
			}
		}
		
		try {
			return (Cipher)((CallSite)l.get()).getTarget().invokeExact(p0);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(1);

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
			java.lang.Object p0
		)
	{
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(2);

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
			return (int)((CallSite)l.get()).getTarget().invokeExact(p0);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType hashType() {
		Class[] params = {Object.class};
		return MethodType.methodType(int.class, params);
	}
	
	private static boolean isAesSpec(
		java.lang.Object p0,
		java.lang.Object p1
	) {
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(3);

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
			return (boolean)((CallSite)l.get()).getTarget().invokeExact(p0, p1);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType matchType() {
		Class[] params = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, params);
	}
	
	private static boolean isRsaSpec(
		java.lang.Object p0,
		java.lang.Object p1
	) {
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(4);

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
			return (boolean)((CallSite)l.get()).getTarget().invokeExact(p0, p1);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static
		KeyFactory
		newKeyFactory
		(
			java.lang.Object p0
		)
	{
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(5);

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
			return (KeyFactory)((CallSite)l.get()).getTarget().invokeExact(p0);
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
			java.lang.Object p0,
			int p1,
			java.lang.Object p2
		) throws InvalidKeyException
	{
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(6);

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
			((CallSite)l.get()).getTarget().invokeExact(p0, p1, p2);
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
			java.lang.Object p0,
			java.lang.Object p1
		) throws InvalidKeySpecException
	{
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(7);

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
			return (PublicKey)((CallSite)l.get()).getTarget().invokeExact(p0, p1);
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
			java.lang.Object p0,
			int p1,
			java.lang.Object p2,
			java.lang.Object p3
		) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AtomicReferenceArray<Linkage> caller = Linkage.cells;
		Linkage l = caller.get(8);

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
			((CallSite)l.get()).getTarget().invokeExact(p0, p1, p2, p3);
		     } catch(Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType initAesType() {
		Class[] params = {Object.class, int.class, Object.class, Object.class};
		return MethodType.methodType(void.class, params);
	}
	
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Linkage keep(int i, Object o, LinkageError e) {
			cells.compareAndSet(i, null, new Linkage(o, e));
			return cells.get(i);
		}

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}
	
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				
				if(!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				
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

			err.initCause((e.getCause() == null) ? e : e.getCause());
			return err;
		}
		
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

}
