/*
 * Turns three binary payloads back into license objects: a full license record, a permit rebuilt
 * from a signature string plus an existing request, and a bare license request. Each public method
 * wraps the bytes in a stream, consumes leading bytes through the header or marker steps, then
 * reads fields in a fixed order from a TextListInStream and feeds them to the data builders. Many
 * helper calls are not bound at compile time: each private static stub links a call site on first
 * use through the bootstrap method ea, keeps it (or the failure) in a shared Linkage cell, and
 * invokes that target afterwards. Reading the list fields in any other order misaligns every later
 * field.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.CryptException;
import com._1c.license.activator.crypt.StreamException;
import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.ListStreamException;
import com._1c.v8.core.streams.text.TextListInStream;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one SimpleDateFormat per instance, which SimpleDateFormat's own rules make unsafe to use
 * from several threads at once, so one Deserializer should not parse on several threads
 * concurrently.
 */
public final class Deserializer {
  private static final Logger LOG = LoggerFactory.getLogger(Deserializer.class);

  /**
   * Shared by every date parse in this class: license time, request time and box release date all
   * go through this one formatter.
   */
  private final SimpleDateFormat dateFormat =
      new SimpleDateFormat(SerializerStrings.decode(""));

  /**
   * Reads a full license record in a fixed field order: date, pin, previous pin, serial, customer,
   * computer, box, permission bits, then a binary signature. Parse, I/O and list-stream failures
   * are all rethrown as StreamException with the license message, keeping the cause.
   */
  public final LicensePermit deserializeLicenseInfo(byte[] rawInfo) throws StreamException {
    if (LOG.isDebugEnabled()) {
      // The hex dump is built only when debug logging is on, because encoding the whole input
      // costs time even when the line would be dropped.
      LOG.debug(InstructsStrings.decode(""), BaseEncoding.base16().encode(rawInfo));
    }
    try (InputStream stream = new ByteArrayInputStream(rawInfo)) {
      final LicensePermit info;

      // The reader below is created on the same stream only after this step, so whatever the
      // header step consumes is never seen as list data.
      skipHeader(stream);

      try (InputStreamReader dataReader = new InputStreamReader(stream,
          resolveCharsetInfo(InstructsStrings.decode("")));
          IListInStream data = new TextListInStream(dataReader)) {

        // license data
        final Date licenseDate =
            parseDate(dateFormat, formatTime(data.getLong()));
        // This int and the one after the serial are read only to move past them; dropping either
        // read would shift every later field by one element.
        data.getInt();
        final String pin = data.getString();
        final String prevPin = data.getString();
        final String sn = data.getString();
        data.getInt();

        // customer data
        final CustomerInfo customer = readCustomerInfo(data);
        // Passing true makes the computer reader also consume the int that follows the resource
        // list in this format; the request format has no such trailing int.
        final ComputerInfo computer = readComputerInfo(data, true);
        final BoxInfo box = readBoxInfo(data);
        final long permitions = data.getLong();
        final byte[] sign;
        // Closing the binary sub-stream is tied to this block, so the signature must be fully
        // copied out before the block ends.
        try (InputStream signStream = data.getBinFile()) {
          // The array is sized from the linked size target; a negative size would make the
          // allocation throw NegativeArraySizeException, which none of the catch clauses below
          // handle.
          final int length = sizeOf(signStream);
          sign = new byte[length];
          readFully(signStream, sign);
          if (LOG.isDebugEnabled()) {
            LOG.debug(InstructsStrings.decode(""), BaseEncoding.base16().encode(sign));
          }
        }
        // The request part of the permit is rebuilt from the fields read above; the box,
        // permission bits and signature are not part of it and go to the permit builder instead.
        final LicenseRequest request =
            new LicenseRequest.Builder()
                .time(licenseDate)
                .serial(sn)
                .pin(pin)
                .prevPin(prevPin)
                .computer(computer)
                .customer(customer)
                .build();
        info = new LicensePermit.Builder()
            .box(box)
            .request(request)
            .permitions(permitions)
            .sign(sign)
            .build();
      }
      return info;
    } catch (ParseException | IOException | ListStreamException t) {
      throw new StreamException(IMessagesList.Messages.deserialize_license_exception(), t);
    }
  }

  /**
   * Builds a permit from an existing request and a signature string: the string is parsed into an
   * Instructs object, from which the signature buffer, a data block and a size block are taken.
   * Only the box is read from the data block, while the permission bits come from the size block.
   */
  public final LicensePermit deserializeLicensePermit(LicenseRequest request, String sign) throws StreamException, CryptException {
    final Instructs instructs = parseInstructs(sign);

    final BoxInfo box;
    // All three byte arrays are taken from the parsed Instructs before any stream is opened, so a
    // failure here propagates as thrown and is not wrapped as StreamException.
    final byte[] signBuffer = (byte[]) decodeBytes(instructs);
    final byte[] dataBytes = (byte[]) instructsDataBytes(instructs);
    final byte[] sizer = (byte[]) instructsSizeBytes(instructs);

    try (InputStream stream = new ByteArrayInputStream(dataBytes)) {
      // Unlike the other two formats, this block starts with only the 3-count marker step and no
      // 2-byte skip before it.
      skipMarker(stream);

      final InputStreamReader dataReader =
          new InputStreamReader(stream, resolveCharsetPermit(InstructsStrings.decode("")));

      // The data block holds nothing this method needs past the box, so the list stream is closed
      // right after the four box fields are read.
      try (IListInStream listInStream = new TextListInStream(dataReader)) {
        box = readBoxInfo(listInStream);
      }
    } catch (IOException | ParseException | ListStreamException e) {
      throw new StreamException(IMessagesList.Messages.deserialize_license_exception(), e);
    }
    // Runs outside the try, so a failure while reading the size block or deriving permissions is
    // not turned into StreamException.
    final PairPosSize pair = readPairPosSize(sizer);

    final long permitions = permitionsOf(pair);
    // The caller's request is attached unchanged; nothing from the data block overrides its
    // fields.
    return new LicensePermit.Builder()
        .box(box)
        .permitions(permitions)
        .request(request)
        .sign(signBuffer)
        .build();
  }

  /**
   * Reads a license request with the same header, the same leading fields and the same customer
   * block as the full license, but it stops after the computer resources and has no box,
   * permissions or signature. Failures are rethrown as StreamException with the request message.
   */
  public final LicenseRequest deserializeLicenseRequest(final byte[] rawRequest) throws StreamException {
    try (InputStream stream = new ByteArrayInputStream(rawRequest)) {
      skipHeader(stream);
      final InputStreamReader dataReader =
          new InputStreamReader(stream, resolveCharsetRequest(InstructsStrings.decode("")));

      final LicenseRequest request;
      try (
          IListInStream data = new TextListInStream(dataReader)
      ) {
        final Date licenseDate =
            parseRequestDate(dateFormat, formatRequestTime(data.getLong()));
        data.getInt();
        final String pin = data.getString();
        final String prevPin = data.getString();
        final String sn = data.getString();
        data.getInt();
        final CustomerInfo customer = readCustomerInfo(data);
        // False here because the request layout ends right after the resource pairs, with no
        // trailing int to consume.
        final ComputerInfo computer = readComputerInfo(data, false);
        request = new LicenseRequest.Builder()
            .time(licenseDate)
            .pin(pin)
            .prevPin(prevPin)
            .serial(sn)
            .computer(computer)
            .customer(customer)
            .build();
      }

      return request;
    } catch (ParseException | IOException | ListStreamException t) {
      throw new StreamException(IMessagesList.Messages.deserialize_request_exception(), t);
    }
  }

  /**
   * Consumes exactly four list elements, code, description, serial and a release time as a long,
   * and turns the long into a Date through the box time and date targets.
   */
  private BoxInfo readBoxInfo(IListInStream data) throws ParseException {
    final String boxCode = data.getString();
    final String descr = data.getString();
    final String serial = data.getString();
    final long releaseDateLong = data.getLong();
    final Date releaseDate = parseBoxDate(dateFormat, formatBoxTime(releaseDateLong));
    return new BoxInfo.Builder()
        .code(boxCode)
        .descr(descr)
        .serNumber(serial)
        .releaseDate(releaseDate)
        .build();
  }

  /**
   * The leading int gives the resource count; each resource is four elements (int, name, int,
   * value) of which only the two strings are kept. For a count of 2 this reads 1 + 2 × 4 = 9
   * elements, plus one more when fromListStream is true. A count of zero or less reads no pairs.
   */
  private static ComputerInfo readComputerInfo(final IListInStream data, boolean fromListStream) {
    final int resCount = data.getInt();
    final ComputerInfo computer = new ComputerInfo();
    for(int i = 0; i < resCount; ++i) {
      data.getInt();
      final String name = data.getString();
      data.getInt();
      final String value = data.getString();
      computer.addResource(
          new CompResource.Builder()
              .name(name)
              .value(value).build());
    }
    if (fromListStream) data.getInt();
    return computer;
  }

  /**
   * The fourteen strings are read in builder-chain order, which Java evaluates left to right, so
   * their order here must match the stream layout exactly.
   */
  private static CustomerInfo readCustomerInfo(final IListInStream data) {
    return new CustomerInfo.Builder()
        .firstName(data.getString())
        .middleName(data.getString())
        .lastName(data.getString())
        .email(data.getString())
        .enterprise(data.getString())
        .country(data.getString())
        .zipCode(data.getString())
        .state(data.getString())
        .area(data.getString())
        .town(data.getString())
        .street(data.getString())
        .house(data.getString())
        .building(data.getString())
        .room(data.getString())
        .build();
  }

  /**
   * Hands the stream and a count of 2 to one linked target, then runs the marker step with a count
   * of 3; both act on the stream passed in.
   */
  private void skipHeader(final InputStream stream) throws IOException {
    skipBytes(stream, 0x2);
    skipMarker(stream);
  }
  private static void skipMarker(InputStream stream) throws IOException {
    skipMarkerBytes(stream, 0x3);
  }

  // Bootstrap of the call sites below: decodes owner class, member name and descriptor
  // from the encoded data with the given key and binds them to a constant call site.
  private static Object ea(final Object lookup, final Object key, final Object type, final Object encoded) {
    // Bootstrap for every linked call site here. It turns the key into four 32-bit words, runs a
    // keystream over the encoded chars, and reads the decoded chars as: a kind flag at 0, the
    // owner class name length at 1, the class name from 2, then a member name length, the name,
    // and the method descriptor in the rest. Any exception leads to BootstrapMethodError.
    int attempted = 0;
    // The flag is set to 2 at the top of the body, so a caught exception's continue ends the loop
    // and falls through to the BootstrapMethodError below; the body never runs twice.
    while (attempted == 0) {
      MethodHandle target;
      try {
        attempted = 2;
        int state0 = 0;
        int state1 = 0;
        int state2 = 0;
        int state3 = 0;
        final int[] keyWords = new int[4];
        int keyTried = 0;
        char[] keyChars;
        // The first pass tries the key as a char[]; if the cast throws, keyTried is already 2, so
        // the next pass takes the String route and copies it with toCharArray.
        while (true) {
          if (keyTried != 0) {
            keyChars = ((String) key).toCharArray();
            break;
          }
          try {
            keyTried = 2;
            keyChars = (char[]) key;
          } catch (Exception e) {
            continue;
          }
          break;
        }
        // Each word packs two chars with the odd-indexed char in the high half; the key needs at
        // least 8 chars, otherwise the index throws and linking fails.
        keyWords[0] = keyChars[1] << 16 | keyChars[0];
        keyWords[1] = keyChars[3] << 16 | keyChars[2];
        keyWords[2] = keyChars[5] << 16 | keyChars[4];
        keyWords[3] = keyChars[7] << 16 | keyChars[6];
        int dataTried = 0;
        char[] data;
        while (true) {
          if (dataTried != 0) {
            data = ((String) encoded).toCharArray();
            break;
          }
          try {
            dataTried += 2;
            // A char[] argument is used directly, so the decoding below writes into the caller's
            // array in place; the String route works on a fresh copy.
            data = (char[]) encoded;
          } catch (Exception e) {
            continue;
          }
          break;
        }
        final int length = data.length;
        for (int i = 0; i < length; i++) {
          // The four state words are never reset, so the stream is advanced by 48 more rounds at
          // positions 0, 8, 16 and so on; a 10-char input triggers two refreshes, at 0 and at 8.
          if (i % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
              state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
              state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
              state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
            }
          }
          // state0 and state2 give their high 16 bits and state1 and state3 their low 16 bits
          // through the char cast; positions 4 to 7 repeat the mapping of 0 to 3.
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
        // With data[1] = 5, the class name is data[2..6], the member name length sits at data[7],
        // the name starts at 8, and with a 3-char name the descriptor starts at 11 and runs to the
        // end.
        final Class<?> owner = Class.forName(new String(data, 2, data[1]));
        MethodHandle handle;
        // Only this one flag value selects a static lookup; every other value is treated as a
        // virtual method of the owner class.
        switch (data[0]) {
          case '\u00b8':
            handle = ((MethodHandles.Lookup) lookup)
                .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                data.length - (data[1] + data[data[1] + 2] + 3)), Deserializer.class.getClassLoader()));
            break;
          default:
            handle = ((MethodHandles.Lookup) lookup)
                .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                data.length - (data[1] + data[data[1] + 2] + 3)), Deserializer.class.getClassLoader()));
            break;
        }
        // Adapts the found handle to the call site's type; an incompatible type throws here and
        // ends as BootstrapMethodError.
        target = handle.asType((MethodType) type);
      } catch (Exception e) {
        continue;
      }
      return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
  }

  /**
   * Links its call site on first use through the bootstrap, keeps it in cell 41, and then invokes
   * the target with the stream and count. A linking error is stored too, so later calls rethrow
   * that same error without relinking.
   */
  private static long skipBytes(final Object stream, final long count) {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectLongToLongType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    try {
      // invokeExact needs the exact static types (Object, long) returning long; the cast on the
      // result is what fixes the expected return type.
      return (long)((CallSite)linked.get()).getTarget().invokeExact(stream, count);
    }
    catch (final Throwable thrown) {
      // Passes the target's exception through unwrapped, checked ones included.
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType objectLongToLongType() {
    return MethodType.methodType(Long.TYPE, new Class<?>[] { Object.class, Long.TYPE });
  }

  /**
   * Same linking pattern as skipBytes, but it keeps its own site in cell 42, so the two can bind
   * to different targets.
   */
  private static long skipMarkerBytes(final Object stream, final long count) {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectLongToLongType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(42, null, error);
      }
    }
    try {
      return (long)((CallSite)linked.get()).getTarget().invokeExact(stream, count);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  // Lazily linked call sites, one cell per site.
  private static final class Linkage
  {
    /**
     * Indexed by fixed site numbers; a null cell means that site has not been linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells;
    /**
     * Holds either a call site or, for cell 1, the bootstrap MethodHandle; error is set instead
     * when linking failed.
     */
    final Object value;
    final LinkageError error;

    static {
      // The size must exceed the highest site index used, 42; a larger index would throw
      // IndexOutOfBoundsException.
      cells = new AtomicReferenceArray<Linkage>(43);
    }

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first value stored in a cell wins; a thread that loses the race gets the stored
     * value back, so all callers share one site or one error.
     */
    static Linkage keep(final int n, final Object o, final LinkageError e) {
      cells.compareAndSet(n, null, new Linkage(o, e));
      return cells.get(n);
    }

    /**
     * A failed link is never retried: each later call throws the same stored error.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls the bootstrap with lookup, key, type and encoded data, then checks that the result is
     * a CallSite whose target type equals arguments[2], the requested type. Errors pass through as
     * they are, and any other throwable becomes BootstrapMethodError with its cause.
     */
    static Object linkCallSite(final MethodHandle bootstrap, final Object... arguments) {
      Object site;
      try {
        site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      }
      catch (final Error ex) {
        throw ex;
      }
      catch (final Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
      return site;
    }

    /**
     * Requires a bootstrap of at least two parameters whose first is a Lookup, then passes the
     * bootstrap result through an identity handle of the class in arguments[2], which checks the
     * result against that class.
     */
    static Object linkConstant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (final Error ex) {
        throw ex;
      }
      catch (final Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * Keeps a LinkageError cause as it is; otherwise it starts from IncompatibleClassChangeError
     * and replaces it with the matching IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
     * so the most specific type is the one returned.
     */
    static LinkageError failureOf(final ReflectiveOperationException thrown) {
      LinkageError error;
      if (thrown.getCause() instanceof LinkageError) {
        error = (LinkageError)thrown.getCause();
      }
      else {
        error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }
        error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      }
      return error;
    }

    /**
     * The cast to T is unchecked and erased, so the throwable leaves as it is, checked exceptions
     * included; the RuntimeException return type only lets callers write throw in front of the
     * call.
     */
    static <T extends Throwable> RuntimeException rethrowLinked(final Throwable thrown) throws T {
      throw (T)thrown;
    }
  }

  /**
   * Resolves a Charset from a name through site 0; used for the full license record.
   */
  private static Charset resolveCharsetInfo(final Object name) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (Charset)((CallSite)linked.get()).getTarget().invokeExact(name);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Finds the static bootstrap of the four-Object type in this class and keeps the handle in cell
   * 1. Every other stub calls this first, so a failure here is cached and then breaks every site
   * that is not linked yet.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Deserializer.class, "", bootstrapType()), null);
      }
      catch (final ReflectiveOperationException error) {
        // Reflective failures are turned into a LinkageError before caching, because Linkage.get
        // rethrows only LinkageError.
        linked = Linkage.keep(1, null, Linkage.failureOf(error));
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class, Object.class, Object.class });
  }

  private static MethodType charsetType() {
    return MethodType.methodType(Charset.class, new Class<?>[] { Object.class });
  }

  /**
   * Parses the license date text with the given formatter through site 2; ParseException from the
   * target comes out unwrapped.
   */
  private static Date parseDate(final Object format, final Object text) throws ParseException {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (Date)((CallSite)linked.get()).getTarget().invokeExact(format, text);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType dateType() {
    return MethodType.methodType(Date.class, new Class<?>[] { Object.class, Object.class });
  }

  /**
   * Turns the stored long into the text that parseDate expects, through site 3.
   */
  private static String formatTime(final long time) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", longToStringType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(time);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType longToStringType() {
    return MethodType.methodType(String.class, new Class<?>[] { Long.TYPE });
  }

  /**
   * Gives the number of signature bytes for the binary sub-stream through site 4; the caller
   * allocates exactly this many bytes.
   */
  private static int sizeOf(final Object stream) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(stream);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType objectToIntType() {
    return MethodType.methodType(Integer.TYPE, new Class<?>[] { Object.class });
  }

  /**
   * Fills the given buffer from the stream through site 5; the int result is not checked by the
   * caller.
   */
  private static int readFully(final Object stream, final byte[] buffer) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToIntType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(stream, buffer);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType objectBytesToIntType() {
    return MethodType.methodType(Integer.TYPE, new Class<?>[] { Object.class, byte[].class });
  }

  /**
   * Takes the signature buffer out of the parsed Instructs through site 19; the caller casts the
   * Object result to byte[].
   */
  private static Object decodeBytes(final Object instructs) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      return ((CallSite)linked.get()).getTarget().invokeExact(instructs);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType objectToObjectType() {
    return MethodType.methodType(Object.class, new Class<?>[] { Object.class });
  }

  /**
   * Parses the signature string into an Instructs object through site 20; this call must come
   * first, since the other three Instructs helpers need its result.
   */
  private static Instructs parseInstructs(final Object sign) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToInstructsType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    try {
      return (Instructs)((CallSite)linked.get()).getTarget().invokeExact(sign);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType objectToInstructsType() {
    return MethodType.methodType(Instructs.class, new Class<?>[] { Object.class });
  }

  /**
   * Takes the data block through site 21; its contents start with the marker and then hold the box
   * fields.
   */
  private static Object instructsDataBytes(final Object instructs) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try {
      return ((CallSite)linked.get()).getTarget().invokeExact(instructs);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Takes the size block through site 22; this block is what readPairPosSize decodes.
   */
  private static Object instructsSizeBytes(final Object instructs) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    try {
      return ((CallSite)linked.get()).getTarget().invokeExact(instructs);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Charset lookup for the permit data block, linked separately in cell 23 from the other two
   * charset sites.
   */
  private static Charset resolveCharsetPermit(final Object name) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    try {
      return (Charset)((CallSite)linked.get()).getTarget().invokeExact(name);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Derives the permission bits from the decoded pair through site 29.
   */
  private static long permitionsOf(final Object pair) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    try {
      return (long)((CallSite)linked.get()).getTarget().invokeExact(pair);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType objectToLongType() {
    return MethodType.methodType(Long.TYPE, new Class<?>[] { Object.class });
  }

  /**
   * Decodes the size block bytes into a PairPosSize through site 30.
   */
  private static PairPosSize readPairPosSize(final byte[] bytes) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", bytesToPairType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    try {
      return (PairPosSize)((CallSite)linked.get()).getTarget().invokeExact(bytes);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  private static MethodType bytesToPairType() {
    return MethodType.methodType(PairPosSize.class, new Class<?>[] { byte[].class });
  }

  /**
   * Charset lookup for request decoding, kept in cell 31.
   */
  private static Charset resolveCharsetRequest(final Object name) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    try {
      return (Charset)((CallSite)linked.get()).getTarget().invokeExact(name);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Date parse for the request time through site 32, separate from the license date site, so the
   * two can bind to different targets.
   */
  private static Date parseRequestDate(final Object format, final Object text) throws ParseException {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    try {
      return (Date)((CallSite)linked.get()).getTarget().invokeExact(format, text);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Formats the request's stored long through site 33 for parseRequestDate.
   */
  private static String formatRequestTime(final long time) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", longToStringType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(time);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Parses the box release date through site 39; a ParseException reaches the public method's
   * catch.
   */
  private static Date parseBoxDate(final Object format, final Object text) throws ParseException {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    try {
      return (Date)((CallSite)linked.get()).getTarget().invokeExact(format, text);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

  /**
   * Formats the box release long through site 40, the last linked helper in this class.
   */
  private static String formatBoxTime(final long time) {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", longToStringType(), ""), null);
      }
      catch (final LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(time);
    }
    catch (final Throwable thrown) {
      throw Linkage.rethrowLinked(thrown);
    }
  }

}
