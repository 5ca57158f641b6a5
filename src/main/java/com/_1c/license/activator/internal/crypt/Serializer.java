/*
 * Turns license requests and permits into byte arrays. Fields are written one after another as
 * list items through a text list stream over an in-memory byte buffer, and absent strings are
 * written as empty items so every field keeps its slot. Both public methods share writeRequest,
 * and through it writeComputer. The permit path then appends box fields, permissions and raw byte
 * blocks built from the signature, and either result may be wrapped by withChecksum in a
 * length-and-CRC envelope. Most library calls go through private static wrappers that link a call
 * site through bootstrap on first use and cache it, or the linkage error, in one shared atomic
 * array with a cell per wrapper.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.StreamException;
import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.api.ListStreamException;
import com._1c.v8.core.streams.text.TextListOutStream;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сериализация.
 */
public final class Serializer {

    /**
     * Used only for debug dumps of the signature and of finished byte arrays; the isDebugEnabled
     * guards skip the hex encoding when debug is off.
     */
    private static final Logger log = LoggerFactory.getLogger(Serializer.class);

    /**
     * Zero-length array handed to the first raw byte write of each public method, before any list
     * item is written.
     */
    private static final byte[] EMPTY = {};

    /**
     * One formatter per Serializer instance. Both public methods share it through writeRequest,
     * and the permit's release date uses it too. Its pattern comes from a decoded string.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(SerializerStrings.decode(""));

    /**
     * Builds the permit in two phases. First come list items: the request fields, then box code,
     * description, serial, release date and permissions, written through a text stream that is
     * closed when the try block ends. Then raw byte blocks are appended directly to the same
     * buffer. inst adds the interleaved random items, time adds the request time item, and crc
     * wraps the result with withChecksum. Both IOException and ListStreamException become
     * StreamException with the permit message.
     */
    public final byte[] serializeLicensePermit(LicensePermit permit, boolean inst, boolean time, boolean crc)
        throws StreamException
    {
        // The buffer outlives the list stream: the second try block keeps writing to it after the
        // stream has been closed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (IListOutStream s = new TextListOutStream(new OutputStreamWriter(out,
            charsetOf(SerializerStrings.decode("")))))
        {
            // Raw write to the underlying buffer, not to the list stream, so it lands ahead of
            // every list item.
            writeBytes(out, EMPTY);
            // Same field order and flags as serializeLicenseRequest, so the request part of a
            // permit is laid out like a standalone request built with the same inst and time.
            writeRequest(permit.getRequest(), inst, time, s);
            // write permit
            BoxInfo box = permit.getBox();
            // Null strings become empty items, so a reader still finds the release date and
            // permissions at fixed positions.
            s.put(box.getCode() == null     ? "" : box.getCode());
            s.put(box.getDescr() == null    ? "" : box.getDescr());
            s.put(box.getSerial() == null   ? "" : box.getSerial());
            // A missing date is written as an empty item. A present one is formatted with the
            // shared pattern and then converted by toLong, so the item holds a long rather than
            // the formatted text.
            if (box.getReleaseDate() != null) {
                s.put(toLong(formatDate(this.dateFormat, box.getReleaseDate())));
            } else {
                s.put("");
            }
            s.put(permit.getPermitions());

            if (log.isDebugEnabled()) {
                // Logs the raw signature as uppercase hex, before any encoding is applied to it.
                log.debug(SerializerStrings.decode(""), BaseEncoding.base16().encode(permit.getSign()));
            }
        } catch (IOException | ListStreamException ex) {
            throw new StreamException(IMessagesList.Messages.serialize_license_exception(), ex);
        }

        // Second phase: these calls run after the try-with-resources above has closed the list
        // stream, so the byte blocks follow all list items in the buffer.
        try {
            // The signature is first encoded into a String with a new Base64Codec and then passed
            // through transform, whose result must be a byte array or the cast fails.
            byte[] sign = (byte[]) transform(encode(new Base64Codec(), permit.getSign()));
            // Framing order is fixed: a block from a decoded string, then the converted signature,
            // then a closing block from another decoded string. toByteArray then snapshots
            // everything written so far.
            writeBytesStep(out, (byte[]) getBytes(SerializerStrings.decode("")));
            writeBytesTail(out, sign);
            writeBytesEnd(out, (byte[]) getBytesEnd(SerializerStrings.decode("")));
            byte[] response = (byte[]) toByteArray(out);

            if (log.isDebugEnabled()) {
                log.debug(SerializerStrings.decode(""), BaseEncoding.base16().encode(response));
            }
            // With crc the whole response, signature blocks included, is wrapped; without it the
            // raw buffer contents are returned.
            return crc ? withChecksum(response) : response;
        } catch (IOException ex) {
            // The wrappers declare no checked exceptions. An IOException thrown by a linked target
            // still reaches this catch, because Linkage.pass rethrows it unchanged.
            throw new StreamException(IMessagesList.Messages.serialize_license_exception(), ex);
        }
    }

    /**
     * Serializes only the request: one raw write of EMPTY, the list items from writeRequest, then
     * a snapshot of the buffer taken after the list stream is closed. It uses its own wrapper
     * cells (charsetOfRequest, writeBytesRequest, toByteArrayRequest, encodeHex) instead of the
     * permit path's, and takes its charset and log pattern from InstructsStrings.
     */
    public final byte[] serializeLicenseRequest(LicenseRequest request, boolean inst, boolean time, boolean crc)
        throws StreamException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (IListOutStream s = new TextListOutStream(new OutputStreamWriter(out,
            charsetOfRequest(InstructsStrings.decode("")))))
        {
            writeBytesRequest(out, EMPTY);
            writeRequest(request, inst, time, s);
        } catch (IOException | ListStreamException ex) {
            throw new StreamException(IMessagesList.Messages.serialize_request_exception(), ex);
        }
        try {
            // Snapshot taken outside the try-with-resources, so it includes everything written
            // before the list stream was closed.
            byte[] buf = (byte[]) toByteArrayRequest(out);

            if (log.isDebugEnabled()) {
                // Debug dump of the bytes before any checksum envelope is added.
                log.debug(InstructsStrings.decode(""), encodeHex(buf));
            }
            return crc ? withChecksum(buf) : buf;
        } catch (IOException | ListStreamException ex) {
            throw new StreamException(IMessagesList.Messages.serialize_request_exception(), ex);
        }
    }

    /**
     * Writes the request part shared by both outputs. Item order: optional time item, optional
     * random item, pin, previous pin, serial, optional random item, fourteen customer strings,
     * then the computer block. One Random is created per call and consumed in this order, so
     * moving a draw changes which value lands in which slot. A reader must know both flags to find
     * the fields.
     */
    private void writeRequest(LicenseRequest request, boolean hasInstallData, boolean hasInstallDate,
        IListOutStream s)
    {
        Random installRandom = null;
        // The Random exists only when hasInstallData is set, and whether it is present switches on
        // every interleaved number here and in writeComputer.
        if (hasInstallData) {
            // Seeded from the value returned by seed(), a no-argument wrapper linked at cell 19.
            installRandom = new Random(seed());
        }
        if (hasInstallDate) {
            // The request time is formatted with the shared pattern, boxed by boxLong, then
            // converted by toLongTime, so the item is a long. It is written before any random
            // item.
            s.put(toLongTime(boxLong(formatDateTime(this.dateFormat, request.getTime()))));
        }
        if (installRandom != null) {
            // All five draw wrappers get the same bound, 10000, and each result is written as its
            // own list item.
            s.put(nextInt(installRandom, 10000));
        }
        // write request
        s.put(request.getPin() == null          ? "" : request.getPin());
        s.put(request.getPreviousPin() == null  ? "" : request.getPreviousPin());
        s.put(request.getSerial() == null       ? "" : request.getSerial());
        // Second draw from the same Random, placed after the three request identifiers.
        if (installRandom != null) {
            s.put(nextIntTail(installRandom, 10000));
        }
        // write customer
        CustomerInfo customer = request.getCustomer();
        // A null customer fails on the first getter. Each null field becomes an empty item, so the
        // fourteen customer slots stay in order.
        s.put(customer.getFirstName() == null   ? "" : customer.getFirstName());
        s.put(customer.getMiddleName() == null  ? "" : customer.getMiddleName());
        s.put(customer.getLastName() == null    ? "" : customer.getLastName());
        s.put(customer.getEmail() == null       ? "" : customer.getEmail());
        s.put(customer.getEnterprise() == null  ? "" : customer.getEnterprise());
        s.put(customer.getCountry() == null     ? "" : customer.getCountry());
        s.put(customer.getZipCode() == null     ? "" : customer.getZipCode());
        s.put(customer.getState() == null       ? "" : customer.getState());
        s.put(customer.getArea() == null        ? "" : customer.getArea());
        s.put(customer.getTown() == null        ? "" : customer.getTown());
        s.put(customer.getStreet() == null      ? "" : customer.getStreet());
        s.put(customer.getHouse() == null       ? "" : customer.getHouse());
        s.put(customer.getBuilding() == null    ? "" : customer.getBuilding());
        s.put(customer.getRoom() == null        ? "" : customer.getRoom());
        // write computer
        writeComputer(request.getComputer(), installRandom, s);
    }

    /**
     * Writes the resource count first, so a reader knows how many name/value pairs follow. For
     * example, two resources with the Random present give count, draw, name, draw, value, draw,
     * name, draw, value, draw. computer and its resource list must be non-null, since size() is
     * read before any check.
     */
    private static void writeComputer(ComputerInfo computer, Random installRandom, IListOutStream s) {
        s.put(computer.getResources().size());
        if (installRandom != null) {
            s.put(nextIntResource(installRandom, 10000));
        }
        for (CompResource resource : computer.getResources()) {
            s.put(resource.getName() == null ? "" : resource.getName());
            if (installRandom != null) {
                s.put(nextIntValue(installRandom, 10000));
            }
            s.put(resource.getValue() == null ? "" : resource.getValue());
            if (installRandom != null) {
                s.put(nextIntEnd(installRandom, 10000));
            }
        }
    }

    /**
     * Wraps bytes in an envelope: the payload length (passed as a long), then the payload itself,
     * then a CRC value. For a 10-byte payload, writeLength receives 10, the 10 bytes follow, and
     * writeLong appends the checksum of everything before it.
     */
    private static byte[] withChecksum(byte[] bytes) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            writeLength(bytes.length, out);
            writeBytesLength(out, bytes);
            // toByteArrayOut snapshots the length field and payload together, so the checksum
            // covers both but not itself, since it is appended afterwards.
            writeLong(crc32((byte[]) toByteArrayOut(out)), out);
            return (byte[]) toByteArrayFinal(out);
        }
    }

    /**
     * Bootstrap method linking the dynamic call sites.
     * @param lookup The lookup coming from the call site.
     * @param name The name of the call site; its first eight characters form the decoding key.
     * @param type The expected type of the call site.
     * @param encoded The encoded owner class, method name and descriptor of the target.
     * @return a newly created call site with a constant method handle target
     */
    private static Object bootstrap(Object lookup, Object name, Object type, Object encoded) {
        MethodHandle target;
        try {
            char[] keyChars;
            // name may arrive as char[] or String; the failing cast selects the conversion.
            try {
                keyChars = (char[]) name;
            } catch (ClassCastException ex) {
                keyChars = ((String) name).toCharArray();
            }
            // Packs the first eight characters into four ints, two per int, with the later
            // character in the high 16 bits: characters c0 and c1 give key[0] = c1 << 16 | c0. A
            // name shorter than eight characters throws here and ends as BootstrapMethodError.
            int[] key = new int[4];
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];

            char[] chars;
            // Like the name, the payload may be char[] or String. A char[] is decoded in place and
            // so changed; a String is copied first by toCharArray.
            try {
                chars = (char[]) encoded;
            } catch (ClassCastException ex) {
                chars = ((String) encoded).toCharArray();
            }
            // The four state ints start at zero and are not reset between blocks, so each
            // eight-character block depends on all earlier rounds.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // refresh the key stream every eight characters
                if (index % 8 == 0) {
                    // 48 mixing rounds per refresh. Each round adds key word round % 4 plus the
                    // round number, so each of the four key words is used twelve times.
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Each character is XORed with 16 bits of state. Positions 0, 2, 4 and 6 use bits
                // 16 to 31 of state0 or state2; positions 1, 3, 5 and 7 use the low 16 bits of
                // state1 or state3. The char cast drops all other bits.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (chars[index] ^ state0 >> 16);
                        break;
                    case 1:
                        chars[index] = (char) (chars[index] ^ state1);
                        break;
                    case 2:
                        chars[index] = (char) (chars[index] ^ state2 >> 16);
                        break;
                    case 3:
                        chars[index] = (char) (chars[index] ^ state3);
                        break;
                    case 4:
                        chars[index] = (char) (chars[index] ^ state0 >> 16);
                        break;
                    case 5:
                        chars[index] = (char) (chars[index] ^ state1);
                        break;
                    case 6:
                        chars[index] = (char) (chars[index] ^ state2 >> 16);
                        break;
                    case 7:
                        chars[index] = (char) (chars[index] ^ state3);
                        break;
                    default:
                        break;
                }
            }

            // layout: kind, owner length, owner, name length, name, descriptor
            int offset = 2 + chars[1];
            // The owner class is loaded by Class.forName with this class's defining loader; a
            // missing class ends as BootstrapMethodError.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle;
            switch (chars[0]) {
                case '\u00b8':
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner,
                            new String(chars, offset + 1, chars[offset]),
                            MethodType.fromMethodDescriptorString(new String(chars,
                            offset + chars[offset] + 1, chars.length - (offset + chars[offset] + 1)),
                            Serializer.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner,
                            new String(chars, offset + 1, chars[offset]),
                            MethodType.fromMethodDescriptorString(new String(chars,
                            offset + chars[offset] + 1, chars.length - (offset + chars[offset] + 1)),
                            Serializer.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the call site's type, for example the wrappers'
            // Object parameters to the target's real parameter types, with reference casts checked
            // at call time.
            target = handle.asType((MethodType) type);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
        // The target of a ConstantCallSite never changes after linking, so a site cached in
        // Linkage.cells stays valid for the life of the class.
        return new ConstantCallSite(target);
    }

	/* Wrappers for invokedynamic */

    private static Charset charsetOf(final Object string) {
        // Pattern shared by every wrapper below. Read this wrapper's cell (0 here). On first use,
        // link a call site through bootstrapHandle with this class's lookup and the wrapper's
        // MethodType, and store it with keep. If linking throws a LinkageError, store that
        // instead, so each later call rethrows the same error from get(). The MethodType must
        // match the invokeExact call exactly, here Object to Charset, or the call throws
        // WrongMethodTypeException.
        Linkage hook = Linkage.cells.get(0);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeCharsetOf(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(0, null, error);
            }
        }
        try {
            // The Charset cast is part of the exact-invocation signature, not just a conversion of
            // the result.
            return (Charset) ((CallSite) hook.get()).getTarget().invokeExact(string);
        } catch (final Throwable throwable) {
            // pass rethrows whatever the target threw, checked or not, unchanged.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to bootstrap itself, found by findStatic with the four-Object
        // type from typeBootstrap. Every other wrapper calls this while linking, so a failure here
        // is stored once in cell 1 and then rethrown into each wrapper's own cell.
        Linkage hook = Linkage.cells.get(1);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(Serializer.class, "", typeBootstrap()),
                    null
                );
            } catch (final ReflectiveOperationException error) {
                // Reflective failures are converted by failure into a matching LinkageError so
                // they fit the cached-error slot.
                hook = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                hook = Linkage.keep(1, null, error);
            }
        }
        // get() rethrows the cached error if finding the handle failed.
        return (MethodHandle) hook.get();
    }

    private static MethodType typeBootstrap() {
        // Matches bootstrap's signature: four Object parameters and an Object result. The lookup
        // passed as first argument is cast to MethodHandles.Lookup inside bootstrap.
        return MethodType.methodType(
            Object.class,
            new Class[]{Object.class, Object.class, Object.class, Object.class}
        );
    }

    private static MethodType typeCharsetOf() {
        // Shared by charsetOf and charsetOfRequest.
        return MethodType.methodType(
            Charset.class,
            new Class[]{Object.class}
        );
    }

    private static void writeBytes(final Object stream, final byte[] bytes) {
        // Cell 2; called with the output buffer and EMPTY at the start of serializeLicensePermit.
        Linkage hook = Linkage.cells.get(2);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteBytes(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(stream, bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeWriteBytes() {
        // Shared by every two-argument byte write: writeBytes, writeBytesStep, writeBytesTail,
        // writeBytesEnd, writeBytesRequest and writeBytesLength.
        return MethodType.methodType(
            Void.TYPE,
            new Class[]{Object.class, byte[].class}
        );
    }

    private static long toLong(final Object string) {
        // Cell 3; converts the formatted release date. The (long) cast makes the exact return type
        // a primitive long.
        Linkage hook = Linkage.cells.get(3);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToLong(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(3, null, error);
            }
        }
        try {
            return (long) ((CallSite) hook.get()).getTarget().invokeExact(string);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeToLong() {
        // Shared by toLong and toLongTime.
        return MethodType.methodType(
            Long.TYPE,
            new Class[]{Object.class}
        );
    }

    private static String formatDate(final Object format, final Object date) {
        // Cell 4; receives the shared formatter and the box release date.
        Linkage hook = Linkage.cells.get(4);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    4,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFormatDate(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) hook.get()).getTarget().invokeExact(format, date);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeFormatDate() {
        // Shared by formatDate and formatDateTime; the formatter and the date are both passed as
        // Object.
        return MethodType.methodType(
            String.class,
            new Class[]{Object.class, Object.class}
        );
    }

    private static void addSuppressed(final Object primary, final Object secondary) {
        // Cell 5; two Object arguments and no result, per typeAddSuppressed.
        Linkage hook = Linkage.cells.get(5);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeAddSuppressed(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(primary, secondary);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeAddSuppressed() {
        // Shared by the three two-argument wrappers at cells 5, 16 and 35.
        return MethodType.methodType(
            Void.TYPE,
            new Class[]{Object.class, Object.class}
        );
    }

    private static Object transform(final Object bytes) {
        // Cell 6; applied to the Base64 string of the signature. The caller casts its Object
        // result to byte[].
        Linkage hook = Linkage.cells.get(6);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    6,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeTransform(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(6, null, error);
            }
        }
        try {
            return ((CallSite) hook.get()).getTarget().invokeExact(bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeTransform() {
        // Object to Object. Reused by transform, getBytes, getBytesEnd and all four toByteArray
        // wrappers, whose callers cast the result.
        return MethodType.methodType(
            Object.class,
            new Class[]{Object.class}
        );
    }

    private static String encode(final Object codec, final byte[] bytes) {
        // Cell 7; called with a new Base64Codec and the raw signature bytes.
        Linkage hook = Linkage.cells.get(7);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    7,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeEncode(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) hook.get()).getTarget().invokeExact(codec, bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeEncode() {
        return MethodType.methodType(
            String.class,
            new Class[]{Object.class, byte[].class}
        );
    }

    private static void writeBytesStep(final Object stream, final byte[] bytes) {
        // Cell 8; writes the first framing block after the list items.
        Linkage hook = Linkage.cells.get(8);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    8,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteBytes(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(stream, bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Object getBytes(final Object string) {
        // Cell 9; turns a decoded string into the first framing block.
        Linkage hook = Linkage.cells.get(9);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    9,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeTransform(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(9, null, error);
            }
        }
        try {
            return ((CallSite) hook.get()).getTarget().invokeExact(string);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static void writeBytesTail(final Object stream, final byte[] bytes) {
        // Cell 10; writes the converted signature between the two framing blocks.
        Linkage hook = Linkage.cells.get(10);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    10,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteBytes(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(10, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(stream, bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static void writeBytesEnd(final Object stream, final byte[] bytes) {
        // Cell 11; writes the closing framing block.
        Linkage hook = Linkage.cells.get(11);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    11,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteBytes(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(11, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(stream, bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Object getBytesEnd(final Object string) {
        // Cell 12; turns a decoded string into the closing framing block.
        Linkage hook = Linkage.cells.get(12);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    12,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeTransform(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(12, null, error);
            }
        }
        try {
            return ((CallSite) hook.get()).getTarget().invokeExact(string);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Object toByteArray(final Object stream) {
        // Cell 13; snapshots the permit buffer once all blocks are written.
        Linkage hook = Linkage.cells.get(13);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    13,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeTransform(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(13, null, error);
            }
        }
        try {
            return ((CallSite) hook.get()).getTarget().invokeExact(stream);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Charset charsetOfRequest(final Object string) {
        // A separate cell from charsetOf, so the request path links its own call site even though
        // the type is the same.
        Linkage hook = Linkage.cells.get(14);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    14,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeCharsetOf(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(14, null, error);
            }
        }
        try {
            return (Charset) ((CallSite) hook.get()).getTarget().invokeExact(string);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static void writeBytesRequest(final Object stream, final byte[] bytes) {
        // Cell 15; the request path's counterpart of writeBytes, called with the buffer and EMPTY.
        Linkage hook = Linkage.cells.get(15);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    15,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteBytes(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(stream, bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static void addSuppressedRequest(final Object primary, final Object secondary) {
        // Cell 16; same type as addSuppressed, with its own call site.
        Linkage hook = Linkage.cells.get(16);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    16,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeAddSuppressed(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(primary, secondary);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Object toByteArrayRequest(final Object stream) {
        // Cell 17; snapshots the request buffer after the list stream is closed.
        Linkage hook = Linkage.cells.get(17);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    17,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeTransform(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(17, null, error);
            }
        }
        try {
            return ((CallSite) hook.get()).getTarget().invokeExact(stream);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String encodeHex(final byte[] bytes) {
        // Cell 18; produces the text for the request debug log.
        Linkage hook = Linkage.cells.get(18);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    18,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeEncodeHex(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) hook.get()).getTarget().invokeExact(bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeEncodeHex() {
        // byte[] to String; used only by encodeHex.
        return MethodType.methodType(
            String.class,
            new Class[]{byte[].class}
        );
    }

    private static long seed() {
        // Cell 19; takes no arguments, and its long result seeds the Random in writeRequest.
        Linkage hook = Linkage.cells.get(19);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    19,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeSeed(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(19, null, error);
            }
        }
        try {
            return (long) ((CallSite) hook.get()).getTarget().invokeExact();
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeSeed() {
        // No arguments, long result; used only by seed.
        return MethodType.methodType(
            Long.TYPE,
            new Class[]{}
        );
    }

    private static long toLongTime(final Object string) {
        // Cell 20; turns the boxed Long from boxLong into the long written as the time item.
        Linkage hook = Linkage.cells.get(20);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    20,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToLong(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(20, null, error);
            }
        }
        try {
            return (long) ((CallSite) hook.get()).getTarget().invokeExact(string);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Long boxLong(final Object value) {
        // Cell 21; its Long result is passed as Object into toLongTime.
        Linkage hook = Linkage.cells.get(21);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    21,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBoxLong(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(21, null, error);
            }
        }
        try {
            return (Long) ((CallSite) hook.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeBoxLong() {
        return MethodType.methodType(
            Long.class,
            new Class[]{Object.class}
        );
    }

    private static String formatDateTime(final Object format, final Object date) {
        // Cell 22; formats the request time with the shared formatter.
        Linkage hook = Linkage.cells.get(22);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    22,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFormatDate(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) hook.get()).getTarget().invokeExact(format, date);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int nextInt(final Object random, final int bound) {
        // First of five draw wrappers (cells 23 to 27). Each is used at one position in
        // writeRequest or writeComputer, and all have the type (Object, int) to int.
        Linkage hook = Linkage.cells.get(23);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    23,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeNextInt(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(23, null, error);
            }
        }
        try {
            return (int) ((CallSite) hook.get()).getTarget().invokeExact(random, bound);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeNextInt() {
        // The bound is a primitive int parameter, matching the int literal the callers pass.
        return MethodType.methodType(
            Integer.TYPE,
            new Class[]{Object.class, Integer.TYPE}
        );
    }

    private static int nextIntTail(final Object random, final int bound) {
        // Cell 24; the draw after the request serial.
        Linkage hook = Linkage.cells.get(24);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    24,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeNextInt(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(24, null, error);
            }
        }
        try {
            return (int) ((CallSite) hook.get()).getTarget().invokeExact(random, bound);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int nextIntResource(final Object random, final int bound) {
        // Cell 25; the draw after the resource count.
        Linkage hook = Linkage.cells.get(25);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    25,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeNextInt(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(25, null, error);
            }
        }
        try {
            return (int) ((CallSite) hook.get()).getTarget().invokeExact(random, bound);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int nextIntValue(final Object random, final int bound) {
        // Cell 26; the draw between a resource name and its value.
        Linkage hook = Linkage.cells.get(26);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    26,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeNextInt(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(26, null, error);
            }
        }
        try {
            return (int) ((CallSite) hook.get()).getTarget().invokeExact(random, bound);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int nextIntEnd(final Object random, final int bound) {
        // Cell 27; the draw after each resource value.
        Linkage hook = Linkage.cells.get(27);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    27,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeNextInt(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(27, null, error);
            }
        }
        try {
            return (int) ((CallSite) hook.get()).getTarget().invokeExact(random, bound);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static ByteArrayOutputStream writeLength(final long length, final Object out) {
        // Cell 28; takes the length first as a long, then the buffer, and returns a
        // ByteArrayOutputStream that withChecksum ignores.
        Linkage hook = Linkage.cells.get(28);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    28,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteLength(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(28, null, error);
            }
        }
        try {
            return (ByteArrayOutputStream) ((CallSite) hook.get()).getTarget().invokeExact(length, out);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeWriteLength() {
        // Shared by writeLength and writeLong.
        return MethodType.methodType(
            ByteArrayOutputStream.class,
            new Class[]{Long.TYPE, Object.class}
        );
    }

    private static void writeBytesLength(final Object stream, final byte[] bytes) {
        // Cell 29; writes the payload between the length field and the checksum.
        Linkage hook = Linkage.cells.get(29);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    29,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteBytes(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(29, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(stream, bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static ByteArrayOutputStream writeLong(final long value, final Object out) {
        // Cell 30; appends the checksum after the payload, using the same type as writeLength.
        Linkage hook = Linkage.cells.get(30);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    30,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWriteLength(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(30, null, error);
            }
        }
        try {
            return (ByteArrayOutputStream) ((CallSite) hook.get()).getTarget().invokeExact(value, out);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static long crc32(final byte[] bytes) {
        // Cell 31; computes the checksum value from the snapshot of length field plus payload.
        Linkage hook = Linkage.cells.get(31);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    31,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeCrc32(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(31, null, error);
            }
        }
        try {
            return (long) ((CallSite) hook.get()).getTarget().invokeExact(bytes);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeCrc32() {
        return MethodType.methodType(
            Long.TYPE,
            new Class[]{byte[].class}
        );
    }

    private static Object toByteArrayOut(final Object stream) {
        // Cell 32; the snapshot taken before the checksum is appended.
        Linkage hook = Linkage.cells.get(32);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    32,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeTransform(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(32, null, error);
            }
        }
        try {
            return ((CallSite) hook.get()).getTarget().invokeExact(stream);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Object toByteArrayFinal(final Object stream) {
        // Cell 33; the final envelope returned by withChecksum.
        Linkage hook = Linkage.cells.get(33);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    33,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeTransform(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(33, null, error);
            }
        }
        try {
            return ((CallSite) hook.get()).getTarget().invokeExact(stream);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static void close(final Object closeable) {
        // Cell 34; a single Object argument and no result.
        Linkage hook = Linkage.cells.get(34);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    34,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeClose(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(34, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(closeable);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType typeClose() {
        // Single Object argument and no result; shared by close, closeFinal and closeLast.
        return MethodType.methodType(
            Void.TYPE,
            new Class[]{Object.class}
        );
    }

    private static void addSuppressedClose(final Object primary, final Object suppressed) {
        // Cell 35; same type as addSuppressed, with its own call site.
        Linkage hook = Linkage.cells.get(35);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    35,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeAddSuppressed(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(35, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(primary, suppressed);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static void closeFinal(final Object closeable) {
        // Cell 36; same type as close, with its own call site.
        Linkage hook = Linkage.cells.get(36);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    36,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeClose(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(36, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(closeable);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static void closeLast(final Object closeable) {
        // Cell 37, the last index of the 38-slot array.
        Linkage hook = Linkage.cells.get(37);
        if (hook == null) {
            try {
                hook = Linkage.keep(
                    37,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeClose(), ""),
                    null
                );
            } catch (final LinkageError error) {
                hook = Linkage.keep(37, null, error);
            }
        }
        try {
            ((CallSite) hook.get()).getTarget().invokeExact(closeable);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cache entry for one linked wrapper. It holds either the linked value (a CallSite, or for
     * cell 1 the bootstrap MethodHandle) or the LinkageError from the failed attempt. Once stored,
     * an entry is not replaced.
     */
    private static final class Linkage {
        /**
         * 38 slots, one for each index 0 to 37 used by the wrappers and bootstrapHandle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(38);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            // compareAndSet from null: when two threads link the same wrapper at once, only the
            // first entry is kept and both return it, so all callers share one call site or one
            // error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            // A cached failure is rethrown on every call, so linking is attempted only once per
            // cell.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs the bootstrap with (lookup, name, type, encoded) and checks the result: it must be
         * a CallSite whose target type equals args[2], the MethodType the wrapper asked for.
         * Errors pass through as they are. Any other Throwable is wrapped in BootstrapMethodError,
         * a LinkageError, so the wrapper's catch stores it.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object binding = bootstrap.invokeWithArguments(args);
                if (!(binding instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) binding).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return binding;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Variant for a bootstrap that yields a constant. It requires a handle with at least two
         * parameters, the first being MethodHandles.Lookup, then passes the bootstrap's result
         * through an identity handle for the class in args[2]. Errors are handled as in site.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError. The new error's cause is the original cause when present,
         * else the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Throws t unchanged while the compiler treats it as an unchecked T. The RuntimeException
         * return type lets callers write throw Linkage.pass(t), so every path visibly ends in a
         * throw. This is how checked exceptions from linked targets, such as IOException, reach
         * the catch blocks of the public methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T)t; }
    }
}
