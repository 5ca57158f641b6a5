/*
 * Encrypts and decrypts byte arrays with a block cipher that takes a secret key and an IV,
 * applying its own padding to the final block. encode runs the whole blocks through an update call
 * and one padded tail block through a final call; decode reverses this and strips the padding.
 * createCipher builds and initialises the cipher, either from built-in hex key material or from
 * material derived from the key string. Every cipher and helper call goes through a private static
 * wrapper that links a call site once through the bootstrap pA and caches the result in its own
 * Linkage cell.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.CryptException;
import com.google.common.io.BaseEncoding;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes256cbcEncrypt implements ICryptEncoder
{

    /**
     * A null value selects the built-in key and IV in createCipher; any other value is handed to
     * createInstructs to derive them.
     */
    private final String key;

    /**
     * Stores the key string as given; each encode or decode call builds a new cipher from it.
     */
    public Aes256cbcEncrypt(final String key)
    {
        super();
        this.key = key;
    }

    /**
     * With no key, every cipher uses the built-in key and IV from createCipher.
     */
    public Aes256cbcEncrypt()
    {
        this.key = null;
    }

    /**
     * Reverses encode: all but the last block go through an update call, the last block through a
     * final call, and the count in its last byte tells how many trailing bytes to drop.
     */
    @Override
    public byte[] decode(final byte[] in) throws CryptException
    {
        try
        {
            // The update output is collected in a fixed 12288-byte buffer, so inputs of that size
            // or longer are rejected up front.
            if (in.length >= 12288)
            {
                throw new CryptException(IMessagesList.Messages.short_buff());
            }
            // A fresh cipher is initialised on every call, so no state carries over between calls
            // or between instances.
            final Cipher cipher = createCipher(this.key, Cipher.DECRYPT_MODE);
            final byte[] first = new byte[12288];
            // The block size splits the input, and it sets which byte holds the padding count. It
            // must be at most 32, the size of the buffer for the final block.
            final int size = getBlockSizeDecode(cipher);
            // Returns the number of bytes update wrote into first. This count, not in.length -
            // size, is the offset at which the final block's plain bytes are appended.
            final int finf = cipherUpdateDecode(cipher, in, 0, in.length - size, first, 0);
            final byte[] secnd = new byte[32];
            // Decrypts exactly the last size input bytes, starting at finf. The copy below then
            // takes the first size - remove bytes of secnd.
            cipherDoFinalDecode(cipher, in, finf, size, secnd, 0);
            // the last byte of the final block holds the number of padding bytes
            final int remove = secnd[size - 1] & 0xff;
            // Example with size 16: a last byte of 11 keeps 5 bytes of the final block, and a last
            // byte of 16 drops the whole block. A byte above 16 fails this check and ends in the
            // tail-not-correct error.
            if ((0 <= remove) && (remove <= size))
            {
                // Result length is finf + size - remove. With finf 32, size 16 and remove 11, that
                // is 37 bytes.
                final byte[] ret = new byte[finf + size - remove];
                for (int i = 0; i < finf; i++)
                {
                    ret[i] = first[i];
                }
                for (int i = 0; i < (size - remove); i++)
                {
                    ret[i + finf] = secnd[i];
                }
                return ret;
            }
            throw new CryptException(IMessagesList.Messages.cant_encode_tail_is_not_correct());
        }
        catch (final InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
            | InvalidAlgorithmParameterException ex)
        {
            // Errors from cipher creation and initialisation are wrapped with the decode message
            // and keep the original as cause.
            throw new CryptException(IMessagesList.Messages.cant_decode(), ex);
        }
        catch (final ShortBufferException ex)
        {
            // A ShortBufferException from update or doFinal reaches here unwrapped, because the
            // wrappers rethrow through Linkage.pass.
            throw new CryptException(IMessagesList.Messages.short_buff(), ex);
        }
    }

    /**
     * Encrypts the whole blocks with update, then encrypts one more block holding the leftover
     * bytes plus padding with doFinal. Output length is always a multiple of the block size and at
     * least one block.
     */
    @Override
    public byte[] encode(final byte[] in) throws CryptException
    {
        try
        {
            // Same cipher setup as decode, but in encrypt mode.
            final Cipher cipher = createCipher(this.key, Cipher.ENCRYPT_MODE);
            final int lengthIn = in.length;
            final int size = getBlockSizeEncode(cipher);
            // Rounds the length down to whole blocks. With size 16 and 37 input bytes, first gets
            // 32 bytes and 5 are left for the tail.
            byte[] first = new byte[(lengthIn / size) * size];
            // update writes into this fixed buffer, so a whole-block part longer than 12288 bytes
            // causes a ShortBufferException, reported as short_buff.
            final byte[] second = new byte[12288];
            for (int i = 0; i < first.length; i++)
            {
                first[i] = in[i];
            }
            final int finf = cipherUpdateEncode(cipher, first, 0, first.length, second, 0);
            // lenTail is between 0 and size - 1. When it is 0, the padding byte becomes size and a
            // full extra block of padding is written.
            final int lenTail = lengthIn - first.length;
            // Bytes between the tail and the count byte stay zero, since a new array is
            // zero-filled. The array must be at least size long.
            final byte[] in2 = new byte[32];
            for (int i = 0; i < lenTail; i++)
            {
                in2[i] = in[i + first.length];
            }
            // the tail is padded to a full block; its last byte stores the padding length
            in2[size - 1] = (byte)(size - lenTail);
            // The earlier array is no longer needed, so the variable is reused as the output
            // buffer for the final block.
            first = new byte[32];
            // Encrypts exactly one block, in2[0..size). For 37 input bytes and size 16, the count
            // byte is 16 - 5 = 11.
            final int fins = cipherDoFinalEncode(cipher, in2, 0, size, first, 0);
            // Concatenates the update output (finf bytes) with the final output (fins bytes).
            final byte[] ret = new byte[finf + fins];
            for (int i = 0; i < finf; i++)
            {
                ret[i] = second[i];
            }
            for (int i = 0; i < fins; i++)
            {
                ret[i + finf] = first[i];
            }
            return ret;
        }
        catch (final NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
            | InvalidAlgorithmParameterException ex)
        {
            // Setup errors are wrapped with the encode message and keep their cause.
            throw new CryptException(IMessagesList.Messages.cant_encode(), ex);
        }
        catch (final ShortBufferException ex)
        {
            throw new CryptException(IMessagesList.Messages.short_buff(), ex);
        }
    }

    /**
     * Returns the name that InstructsStrings.decode gives for its fixed argument; the value is not
     * computed here.
     */
    @Override
    public String getAlgorithmKeySpec()
    {
        return InstructsStrings.decode("");
    }

    /**
     * Returns another fixed name taken from InstructsStrings.decode.
     */
    @Override
    public String getAlgorithmCipher()
    {
        return InstructsStrings.decode("");
    }

    /**
     * Builds the cipher in the requested mode. It decodes the key and IV from uppercase base16
     * text, wraps them in SecretKeySpec and IvParameterSpec, and initialises the instance through
     * cipherInit.
     */
    private static Cipher createCipher(final String key, final int mode) throws NoSuchAlgorithmException,
        NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
        CryptException
    {
        byte[] keyByte;
        byte[] iv;
        final BaseEncoding bEnc = BaseEncoding.base16();
        // Without a key string, the key and IV come from fixed base16 text; Guava's base16 decoder
        // throws IllegalArgumentException on bad text.
        if (key == null)
        {
            keyByte = bEnc.decode(Aes256cbcEncryptStrings.decode(""));
            iv = bEnc.decode(Aes256cbcEncryptStrings.decode(""));
        }
        else
        {
            // Derives an Instructs object from the key. Its key and IV material is passed to
            // mixKeyAndIv before the key and IV bytes are read from it.
            final Instructs data = createInstructs(key);
            mixKeyAndIv((byte[]) getKeyMaterial(data), (byte[]) getIvMaterial(data));
            // The key bytes are base16-encoded, passed through transformHex, and decoded again.
            // transformHex must therefore return even-length uppercase hex, or the decode throws.
            keyByte = bEnc.decode(transformHex(new String(bEnc.encode((byte[]) getKeyBytes(data)))));
            iv = bEnc.decode(transformHexAgain(new String(bEnc.encode((byte[]) getIvBytes(data)))));
        }
        // The same algorithm name source feeds both the key spec and the transformation passed to
        // getCipherInstance.
        final SecretKeySpec aesKey = new SecretKeySpec(keyByte, Aes256cbcEncryptStrings.decode(""));
        final Cipher cipher = getCipherInstance(Aes256cbcEncryptStrings.decode(""));
        cipherInit(cipher, mode, aesKey, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Bootstrap for the call sites below: decodes the target description from {@code data}
     * with a key taken from {@code name} and binds the described static or virtual method.
     */
    private static Object pA(final Object lookup, final Object name, final Object type, final Object data)
    {
        // The outer loop runs at most once, because attempt is set to 2 at once. Any exception
        // leaves the loop and ends in a BootstrapMethodError that has no cause.
        int attempt = 0;
        Exception lastError = null;
        for (; attempt == 0;)
        {
            try
            {
                attempt = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] seed = new int[4];
                int nameAttempt = 0;
                Exception nameError = null;
                char[] nameChars;
                // name arrives either as a char[] or as a String
                for (;;)
                {
                    if (nameAttempt != 0)
                    {
                        nameChars = ((String) name).toCharArray();
                        break;
                    }
                    try
                    {
                        nameAttempt = 2;
                        // The first pass tries a char[] cast. On ClassCastException the loop
                        // repeats and takes the String branch. A char[] is then decoded in place,
                        // while a String yields a new array.
                        nameChars = (char[]) name;
                        break;
                    }
                    catch (Exception castError)
                    {
                        nameError = castError;
                    }
                }
                // Packs the first eight name chars into four ints, high char in the upper 16 bits.
                // Example: chars 'a','b' give 0x00620061. A name shorter than eight chars throws
                // and ends in BootstrapMethodError.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                int dataAttempt = 0;
                Exception dataError = null;
                char[] chars;
                for (;;)
                {
                    if (dataAttempt != 0)
                    {
                        chars = ((String) data).toCharArray();
                        break;
                    }
                    try
                    {
                        dataAttempt = 2;
                        chars = (char[]) data;
                        break;
                    }
                    catch (Exception castError)
                    {
                        dataError = castError;
                    }
                }
                // XORs each char with 16 bits of the running state, changing chars in place; the
                // state depends only on the seed, so decoding the same input always gives the same
                // result.
                int length = chars.length;
                for (int index = 0; index < length; index++)
                {
                    if (index % 8 == 0)
                    {
                        // Every eight chars, the four state words are stirred for 48 rounds. Round
                        // r adds seed[r % 4] + r, so the same name always yields the same
                        // sequence.
                        for (int round = 0; round <= 47; round++)
                        {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 use the upper 16 bits of state0 or state2; odd
                    // positions use the low 16 bits of state1 or state3, since the char cast keeps
                    // only those.
                    switch (index % 8)
                    {
                        case 0:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: kind, owner length, owner, method name length, method name, descriptor
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                // Example layout: if chars[1] is 5, the owner is chars 2..6; chars[7] is the name
                // length, say 4; the name is chars 8..11; and the descriptor runs from 12 to the
                // end.
                MethodHandle target;
                switch (chars[0])
                {
                    // 184 is the JVM opcode value of invokestatic, so this kind resolves a static
                    // method; every other kind resolves a virtual method on the owner.
                    case 184:
                        target = ((MethodHandles.Lookup) lookup).findStatic(owner,
                            new String(chars,
                                chars[1] + 3,
                                chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars,
                                    chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                Aes256cbcEncrypt.class.getClassLoader()));
                        break;

                    // For a virtual method, the handle's first parameter is the receiver, so the
                    // caller's first argument is the object the method is invoked on.
                    default:
                        target = ((MethodHandles.Lookup) lookup).findVirtual(owner,
                            new String(chars,
                                chars[1] + 3,
                                chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars,
                                    chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                Aes256cbcEncrypt.class.getClassLoader()));
                        break;

                }
                // Adapts the exact found signature to the erased call-site type, e.g. Object
                // parameters cast to the real receiver type. Linkage.site later checks that the
                // target type equals the requested type.
                MethodHandle adapted = target.asType((MethodType) type);
                // A ConstantCallSite fixes the target, so later calls through the cached site skip
                // the lookup and decoding.
                return new ConstantCallSite(adapted);
            }
            catch (Exception error)
            {
                lastError = error;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Reads the block size through call site cell 0, with type (Object)int. invokeExact requires
     * that exact type, which is why the argument is declared Object and the result is cast to int.
     */
    private static int getBlockSizeDecode(final Object cipher)
    {
        Linkage linked = Linkage.cells.get(0);
        // The first caller links the site; on a race, keep leaves only one stored result, and
        // every caller uses that one.
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                // A linking failure is cached too, so each later call rethrows the same
                // LinkageError without retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher);
        }
        catch (final Throwable thrown)
        {
            // Rethrows any throwable from the target unchanged, checked ones included, such as
            // ShortBufferException.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns the handle for the bootstrap method, cached in cell 1. It looks up a static method
     * of this class whose type has the same shape as pA.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Aes256cbcEncrypt.class, "",
                    bootstrapType()), null);
            }
            catch (final ReflectiveOperationException error)
            {
                // Reflective lookup failures become the matching LinkageError so they fit the
                // cached-failure path.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters and an Object result, matching pA's declared signature.
     */
    private static MethodType bootstrapType()
    {
        final Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type for helpers that take one receiver and return an int.
     */
    private static MethodType objectToIntType()
    {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Runs the update step while decrypting, through cell 2. It returns the count of bytes written
     * to output and lets ShortBufferException through as thrown.
     */
    private static int cipherUpdateDecode(final Object cipher, final byte[] input, final int inputOffset,
        final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherIntType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared call-site type for the four update and final wrappers: receiver, input array, offset,
     * length, output array and output offset, returning an int.
     */
    private static MethodType cipherIntType()
    {
        final Class<?>[] parameters = {Object.class, byte[].class, int.class, int.class, byte[].class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Runs the final step while decrypting, through cell 3. Its arguments are the same as for the
     * update wrappers.
     */
    private static int cipherDoFinalDecode(final Object cipher, final byte[] input, final int inputOffset,
        final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherIntType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same shape as getBlockSizeDecode, but linked separately in cell 4, so each path caches its
     * own site.
     */
    private static int getBlockSizeEncode(final Object cipher)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Runs the update step while encrypting, through cell 5.
     */
    private static int cipherUpdateEncode(final Object cipher, final byte[] input, final int inputOffset,
        final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherIntType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Runs the final step while encrypting, through cell 6. It returns the count of bytes written.
     */
    private static int cipherDoFinalEncode(final Object cipher, final byte[] input, final int inputOffset,
        final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(6,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherIntType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Calls a void target with the key and IV material through cell 7. Nothing is returned, so any
     * effect must come through the arrays.
     */
    private static void mixKeyAndIv(final byte[] keyMaterial, final byte[] ivMaterial)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(7,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesBytesToVoidType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(7, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(keyMaterial, ivMaterial);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call-site type (byte[], byte[])void used by mixKeyAndIv.
     */
    private static MethodType bytesBytesToVoidType()
    {
        final Class<?>[] parameters = {byte[].class, byte[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Reads the key material from an Instructs object through cell 8. createCipher casts the
     * result to byte[].
     */
    private static Object getKeyMaterial(final Object instructs)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(8,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(8, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Generic one-argument type, (Object)Object, shared by the four material and bytes getters.
     */
    private static MethodType objectToObjectType()
    {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds an Instructs object from the key string through cell 9. The result type is declared
     * in the call-site type, so no cast of the handle result is needed beyond invokeExact's.
     */
    private static Instructs createInstructs(final Object key)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(9,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInstructsType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(9, null, error);
            }
        }
        try
        {
            return (Instructs) ((CallSite) linked.get()).getTarget().invokeExact(key);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToInstructsType()
    {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Instructs.class, parameters);
    }

    /**
     * Reads the IV material through cell 10.
     */
    private static Object getIvMaterial(final Object instructs)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(10,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(10, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Converts a hex string through cell 11. Its result is base16-decoded straight away into the
     * key bytes.
     */
    private static String transformHex(final Object hex)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(11,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(11, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hex);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call-site type (Object)String used by both hex transforms.
     */
    private static MethodType objectToStringType()
    {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Reads the key bytes through cell 12, after mixKeyAndIv has run.
     */
    private static Object getKeyBytes(final Object instructs)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(12,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(12, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same shape as transformHex but linked separately in cell 13. It is used for the IV.
     */
    private static String transformHexAgain(final Object hex)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(13,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(13, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hex);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Reads the IV bytes through cell 14.
     */
    private static Object getIvBytes(final Object instructs)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(14,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(14, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Initialises the cipher through cell 15 with mode, key spec and IV spec. Exceptions such as
     * InvalidKeyException pass unchanged to createCipher's callers.
     */
    private static void cipherInit(final Object cipher, final int mode, final Object keySpec, final Object ivSpec)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(15,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherInitType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(15, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, keySpec, ivSpec);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call-site type (Object, int, Object, Object)void for cipher initialisation.
     */
    private static MethodType cipherInitType()
    {
        final Class<?>[] parameters = {Object.class, int.class, Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Obtains a cipher instance for a transformation name through cell 16. Lookup failures such as
     * NoSuchAlgorithmException propagate unwrapped.
     */
    private static Cipher getCipherInstance(final Object transformation)
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(16,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToCipherType(),
                        ""),
                    null);
            }
            catch (final LinkageError error)
            {
                linked = Linkage.keep(16, null, error);
            }
        }
        try
        {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
        }
        catch (final Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call-site type (Object)Cipher used by getCipherInstance.
     */
    private static MethodType objectToCipherType()
    {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Cipher.class, parameters);
    }

    /**
     * Caches the outcome of each call site link, one cell per helper; a failed link is kept and rethrown.
     */
    private static final class Linkage
    {
        /**
         * One slot for each index from 0 to 16 used by the wrappers. A slot stays null until its
         * first link attempt.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first result stored in a cell is kept; later calls get that stored object back,
         * not their own.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked value, or throws the stored error each time it is called.
         */
        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, data), checks that the result is a
         * CallSite, and checks that its target type equals arguments[2], the requested type.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (final Error error)
            {
                throw error;
            }
            catch (final Throwable thrown)
            {
                // Non-Error throwables are wrapped in BootstrapMethodError, a LinkageError, so
                // callers can cache them.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes a bootstrap that takes a Lookup first and at least two parameters, then passes
         * its result through an identity handle for the class in arguments[2]. That converts the
         * value to the class, unboxing it if the class is primitive.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error error)
            {
                throw error;
            }
            catch (final Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective exception into the closest LinkageError. A LinkageError cause is
         * returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field lookup failures.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause where present, otherwise the exception itself, so
            // the stack trace keeps the reflective detail.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // rethrows any throwable without wrapping it
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
        {
            // Erasure turns this cast into a no-op, so any throwable leaves as is. The
            // RuntimeException return type only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }

}
