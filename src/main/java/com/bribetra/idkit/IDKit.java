/*
 * Wraps a native biometric engine loaded through JNA and exposes its connection handling,
 * licensing, parameters, image conversion, user storage, matching and candidate search as Java
 * methods. Every nonzero native result code becomes an IDKitException. All native entry points are
 * declared on the nested IDKitLib interface and reached through the static library proxy that
 * getLib() loads on first use. Most instance methods first call select(), which uses a
 * thread-local record to make this instance's connection current on the calling thread before the
 * native call runs. Methods taking User arguments go through handleUserAPICall, which locks the
 * users in a fixed order, checks that they are open, reselects the connection and then runs the
 * native work. Methods that return a variable-size buffer usually call the native function twice:
 * first with a null buffer to learn the size, then with an array of that size.
 */
package com.bribetra.idkit;

import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.commons.tracing.JsonTracingScopeFactory;
import com.bribetra.commons.tracing.TracingScope;
import com.bribetra.commons.tracing.TracingSpanContextSetter;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import io.opentracing.util.GlobalTracer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance owns a native connection handle, borrows one from another instance, or holds none
 * (the shared default instance). The closed flag and the thread-local selection record together
 * decide whether a native select must happen before a call. Closeable lets callers use
 * try-with-resources, though close() reports native failures as RuntimeException rather than
 * IOException.
 */
public class IDKit implements Closeable {

    /**
     * 1 << 8 is 256. These public bounds are plain constants that no method in this class reads.
     */
    public static final int IPLUGIN_DESCRIPTION_MAX_LEN = 1 << 8;
    /**
     * The same 32 as IDKitLib.CRYPT_KEY_LENGTH. setCryptKey compares key lengths against the
     * IDKitLib copy, not this one.
     */
    public static final int CRYPT_KEY_LENGTH = 32;
    /** Maximum allowed number of minutiae in one record.
     */
    @Deprecated
    public static final int MAX_MINUTIAE_COUNT = 1 << 12;
    /**
     * 1 << 4 is 16 points.
     */
    public static final int MAX_CRITICAL_POINTS_COUNT = 1 << 4;


    /**
     * Written only inside the synchronized close() and read without a lock in selectConnection and
     * in the copy constructor. volatile lets another thread see a completed close without entering
     * the monitor.
     */
    private volatile boolean closed = false;

    /**
     * Native connection pointer passed to IEngine_SelectConnection and IEngine_CloseConnection. It
     * comes from IEngine_InitConnection for a normal instance, is Pointer.NULL for the default
     * instance, and is copied from the source for a shared copy. Being final, it never changes
     * after construction, even after close.
     */
    private final Pointer handle;

    /**
     * True when the handle was taken from another instance, which stays responsible for closing it.
     */
    private boolean sharedHandle = false;

    /**
     * Appended to the native product string by getProductString, so callers can see the Java
     * wrapper release next to the engine's own.
     */
    private static final String wrapperVersion = "8.3.6";


    /**
     * Set once, inside the synchronized getLib(), and then reused by every static and instance
     * call.
     */
    private static IDKitLib idkitLib;
    /**
     * Turned true only after loadLibrary returns. If loading throws, the flag stays false and the
     * next getLib() call tries to load again.
     */
    private static volatile boolean nativeLoaded;

    /**
     * Remembers, per thread, which instance last made its connection current through select().
     * Comparing against it lets repeated calls on the same instance and thread skip the native
     * select.
     */
    private static final ThreadLocal<IDKit> thisThreadIDKit = new ThreadLocal<>();

    /**
     * Opens a fresh native connection. A null result is reported with code -1, which is not one of
     * the IDKitLib result codes, and the message is fixed instead of coming from
     * IEngine_GetErrorMsg.
     */
    public IDKit() throws IDKitException {
        handle = getLib().IEngine_InitConnection();
        if (handle == null) {
            throw new IDKitException(-1, "IEngine_InitConnection failed and returned NULL");
        }
    }

    /**
     * Locks the source's monitor, which is the same one its synchronized close() uses. Either the
     * source is already closed and this throws, or the handle is copied before any close can run.
     * The copy never closes the handle; closing the copy only marks the copy closed.
     */
    protected IDKit(IDKit singleton) {
        synchronized (singleton) {
            if (singleton.closed) {
                throw new IllegalStateException("IDKit instance was already closed");
            }
            handle = singleton.handle;
            sharedHandle = true;
        }
    }

    /**
     * Used only by IDKitHolder to build the default instance. The boolean parameter just gives
     * this constructor a distinct signature. No native connection is opened; the handle is
     * Pointer.NULL.
     */
    private IDKit(boolean singleton) throws IDKitException {
        handle = Pointer.NULL;
    }

    /**
     * Can be called more than once. closed is set only after the native close succeeded, so a
     * failed close can be retried and a second successful call does nothing. Native errors come
     * out as RuntimeException, not IOException. The default instance holds Pointer.NULL and never
     * closes a native connection. A copy made through IDKit(IDKit) holds the same handle and leaves
     * closing it to the source.
     */
    @Override
    public synchronized void close() throws IOException {
        // The try block turns an IDKitException from checkError into a RuntimeException, because
        // Closeable.close may only declare IOException.
        try {
            if (!closed) {
                // Only a handle this instance opened itself and that is non-null gets a native
                // close. Shared copies and the default instance skip this step but are still
                // marked closed below.
                if (!sharedHandle && handle != null && handle != Pointer.NULL) {
                    checkError(getLib().IEngine_CloseConnection(handle));
                }
                // this thread falls back to the default instance
                if (thisThreadIDKit.get() == this) {
                    // The per-thread record is cleared, so the next select() on this thread
                    // performs a native select again.
                    thisThreadIDKit.remove();
                }
                // Set last, so if the native close threw, closed stays false and a later close()
                // tries the native close again.
                closed = true;
            }
        } catch (IDKitException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delegates to close(). Since close() does nothing once closed is true, an instance that was
     * closed explicitly makes no native call here.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Synchronized and static, so threads that call it at the same time on first use load the
     * library once. JNA maps the name "idkit" to the platform's file naming (for example
     * libidkit.so or idkit.dll) and returns a proxy whose methods call the matching exported
     * symbols.
     */
    static synchronized IDKitLib getLib() {
        if (!nativeLoaded) {
            idkitLib = Native.loadLibrary("idkit", IDKitLib.class);
            nativeLoaded = true;
        }
        return idkitLib;
    }

    /**
     * Runs one call inside a tracing scope created from GlobalTracer.get(). The factory receives a
     * span-context setter that forwards the serialized context to the engine through
     * IEngine_SetTracingSpanContextJson. try-with-resources closes the scope after the call,
     * whether or not it threw.
     */
    private void Trace(TracedCall runnable) throws IDKitException {
        JsonTracingScopeFactory factory = new JsonTracingScopeFactory(new IDKitTracingSpanContextSetter(),
                Logger.getGlobal());
        try (TracingScope tracingScope = factory.createTracingScope(GlobalTracer.get())) {
            runnable.call();
        } catch (IDKitException e) {
            throw e;
        } catch (Exception e) {
            Logger.getGlobal().log(Level.SEVERE, "exception thrown tracing call", e);
        }
    }

    /**
     * Like Runnable, but the body may throw the checked IDKitException, which Trace passes on to
     * its caller.
     */
    interface TracedCall {
        void call() throws IDKitException;
    }

    /**
     * Inner, non-static class, so each setter belongs to the IDKit that created it, although set()
     * itself only uses the static library.
     */
    private class IDKitTracingSpanContextSetter implements TracingSpanContextSetter {
        @Override
        public void set(byte[] spanContext) throws IDKitException {
            // A null context is sent as a null pointer with length 0 instead of failing with a
            // NullPointerException.
            int length = spanContext == null ? 0 : spanContext.length;
            checkError(getLib().IEngine_SetTracingSpanContextJson(spanContext, length));
        }
    }

    /**
     * Returns the shared default instance. IDKitHolder is a separate class, so the JVM initializes
     * it on the first call here, once and in a thread-safe way, rather than when IDKit itself
     * loads.
     */
    public static IDKit getInstance() {
        return IDKitHolder.IDKIT;
    }

    /**
     * Zero (IENGINE_E_NOERROR) passes. Any other code is looked up through IEngine_GetErrorMsg and
     * thrown; for example 1101 becomes IDKitException(1101, native message for 1101). The lookup
     * loads the library if needed, so this also works before any connection exists.
     */
    static void checkError(int errorNo) throws IDKitException {
        if (errorNo != IDKitLib.IENGINE_E_NOERROR) {
            throw new IDKitException(errorNo, getLib().IEngine_GetErrorMsg(errorNo));
        }
    }

    /**
     * Same as the one-argument form, but appends context in parentheses. connect() passes
     * "connection string='db'", so a failure reads "<native message> (connection string='db')".
     */
    static void checkError(int errorNo, String connectionString) throws IDKitException {
        if (errorNo != IDKitLib.IENGINE_E_NOERROR) {
            throw new IDKitException(errorNo, getLib().IEngine_GetErrorMsg(errorNo) + " (" + connectionString + ")");
        }
    }

    /**
     * Makes sure that this IDKit is used for the current connection
     *
     * @return the previously selected connection, or null if this connection was already selected
     * @throws IDKitException
     */
    protected IDKit select() throws IDKitException {
        // Compares by identity. On a thread's first call the record is null, so the native select
        // always runs once per thread per instance.
        IDKit oldIDKit = thisThreadIDKit.get();
        if (oldIDKit != this) {
            // The native select runs before the thread-local is updated. If it throws, the record
            // still names the earlier instance and the next call on this instance tries the select
            // again.
            selectConnection();
            thisThreadIDKit.set(this);
            return oldIDKit;
        }
        return null;
    }

    /**
     * Rejects a closed instance before its handle reaches the native select. The check reads the
     * volatile closed field without taking the monitor.
     */
    private void selectConnection() throws IDKitException {
        if (closed) {
            throw new IllegalStateException("IDKit instance was already closed");
        }
        int err = getLib().IEngine_SelectConnection(handle);
        checkError(err);
    }

    /**
     * Methods send format.ordinal() to the engine: BMP 0, PNG 1, JPG 2, GIF 3, TIF 4, WSQ 5,
     * JPEG2K 6. Reordering or inserting constants changes the codes the engine receives.
     */
    public enum ImageFormat {
        BMP, PNG, JPG, GIF, TIF, WSQ, JPEG2K
    }

    /**
     * The explicit numbers differ from the ordinals. For example AFIS has ordinal 3 but getValue()
     * returns 8, so callers must use getValue(), not ordinal().
     */
    public enum ExtractorAlgorithmSpeed {
        NORMAL(0), FAST(2), FASTEST(4), AFIS(8);
        private int value;

        ExtractorAlgorithmSpeed(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Plain holder filled by the getLicenseInformation methods. The three byte arrays are raw
     * native buffers and are not decoded into strings here.
     */
    public static class LicenseInformation {
        public byte[] hwId;
        public byte[] clientId;
        public byte[] licenseFileLocation;
        public int clientLimit;
        public int userLimit;
        public int expirationYear;
        public int expirationMonth;
        public int expirationDay;
    }

    /**
     * Static and connection-free: no select() runs, so it can be called before any IDKit instance
     * exists.
     */
    public static void setLogFile(String path) throws IDKitException {
        int errorNo = getLib().IEngine_SetLogFile(path);
        checkError(errorNo);
    }

    /**
     * Static module initialization. A failure code is raised through checkError like any other
     * call.
     */
    public static void initModule() throws IDKitException {
        int errorNo = getLib().IEngine_InitModule();
        checkError(errorNo);
    }

    /**
     * Reports license trouble only through the result code, so a bad license surfaces as an
     * IDKitException.
     */
    @Deprecated
    public static void checkLicense() throws IDKitException {
        int errorNo = getLib().IEngine_CheckLicense();
        checkError(errorNo);
    }

    /**
     * A null license is passed on as a null pointer with length 0 rather than rejected. Otherwise
     * the whole array is passed with its full length.
     */
    public static void initWithLicense(byte[] license) throws IDKitException {
        if (license == null) {
            int errorNo = getLib().IEngine_InitWithLicense(null, 0);
            checkError(errorNo);
            return;
        }

        int errorNo = getLib().IEngine_InitWithLicense(license, license.length);
        checkError(errorNo);
    }

    @Deprecated
    public static byte[] initWithChallenge() throws IDKitException {
        // Starts at 0 and is handed to the first call together with a null buffer, so the engine
        // only reports the challenge size.
        IntByReference size = new IntByReference(0);
        int errorNo = getLib().IEngine_InitWithChallenge(null, size, null, 0);
        checkError(errorNo);
        // Sized from what the first call reported. The second call fills it, and the whole array
        // is returned without trimming.
        byte[] challengeBuffer = new byte[size.getValue()];
        errorNo = getLib().IEngine_InitWithChallenge(challengeBuffer, size, null, 0);
        checkError(errorNo);
        return challengeBuffer;
    }

    /**
     * Sends a response with no challenge buffer. The size reference is required by the signature
     * but its value is not read back. A null response throws NullPointerException at
     * response.length, before any native call.
     */
    @Deprecated
    public static void initWithChallenge(byte[] response) throws IDKitException {
        IntByReference size = new IntByReference();
        int errorNo = getLib().IEngine_InitWithChallenge(null, size, response, response.length);
        checkError(errorNo);
    }

    /**
     * Returns string describing the result of a function
     *
     * @param iEngineCode result of a function
     * @return error message
     */
    public static String getErrorMsg(int iEngineCode) {
        // Static and needs no connection. It is also what checkError uses to build exception
        // messages.
        return getLib().IEngine_GetErrorMsg(iEngineCode);
    }

    public static String getProductString() {
        // Produces "<native product string> (Java: <wrapper version>)".
        return getLib().IEngine_GetProductString() + " (Java: " + wrapperVersion + ")";
    }

    /**
     * The native function returns nothing, so there is no result code to check and no failure is
     * reported.
     */
    public static void terminateModule() {
        getLib().IEngine_TerminateModule();
    }

    /**
     * Global parameters go through the same native setter as instance ones but without select(),
     * since they do not depend on the connection.
     */
    public static void setParameter(GlobalParameter parameter, int value) throws IDKitException {
        int errorNo = getLib().IEngine_SetParameter(parameter.getValue(), value);
        checkError(errorNo);
    }

    /**
     * Calls select() first so the native setter runs while this instance's connection is current
     * on the thread.
     */
    public void setParameter(InstanceParameter parameter, int value) throws IDKitException {
        select();
        int errorNo = getLib().IEngine_SetParameter(parameter.getValue(), value);
        checkError(errorNo);
    }

    /**
     * The engine writes the value into the IntByReference; it is returned only if the result code
     * is zero.
     */
    public int getParameter(InstanceParameter parameter) throws IDKitException {
        select();
        IntByReference ret = new IntByReference();
        int errorNo = getLib().IEngine_GetParameter(parameter.getValue(), ret);
        checkError(errorNo);
        return ret.getValue();
    }

    /**
     * Static twin of the instance getter: no select(), since the parameter is global.
     */
    public static int getParameter(GlobalParameter parameter) throws IDKitException {
        IntByReference ret = new IntByReference();
        int errorNo = getLib().IEngine_GetParameter(parameter.getValue(), ret);
        checkError(errorNo);
        return ret.getValue();
    }

    /**
     * The Java String is passed directly; JNA converts it to a native string for the call.
     */
    public static void setStringParameter(GlobalParameter parameter, String value) throws IDKitException {
        int errorNo = getLib().IEngine_SetStringParameter(parameter.getValue(), value);
        checkError(errorNo);
    }

    /**
     * Two calls: one with a null buffer to learn the size, then one to fill a buffer of that size.
     * Native.toString decodes up to the first zero byte, so a terminator counted in the size is
     * dropped.
     */
    public static String getStringParameter(GlobalParameter parameter) throws IDKitException {
        IntByReference size = new IntByReference();
        int errorNo = getLib().IEngine_GetStringParameter(parameter.getValue(), null, size);
        checkError(errorNo);
        byte[] value_buffer = new byte[size.getValue()];
        errorNo = getLib().IEngine_GetStringParameter(parameter.getValue(), value_buffer, size);
        checkError(errorNo);
        return Native.toString(value_buffer);
    }

    /**
     * A null key is passed to the engine. A non-null key must be exactly 32 bytes. select() runs
     * before the length check, so even a rejected key makes this connection current.
     */
    public void setCryptKey(byte[] key) throws IDKitException {
        select();
        // Checked in Java: for example a 16-byte key throws code 1140 with the engine's message
        // for that code, and the native setter is not called.
        if (key != null && key.length != IDKitLib.CRYPT_KEY_LENGTH) {
            throw new IDKitException(IDKitLib.IENGINE_E_BADCRYPTKEY, getErrorMsg(IDKitLib.IENGINE_E_BADCRYPTKEY));
        }
        int errorNo = getLib().IEngine_SetCryptKey(key);
        checkError(errorNo);
    }

    /**
     * Any failure message includes the connection string through the two-argument checkError.
     */
    public void connect(final String connectionString) throws IDKitException {
        select();
        int errorNo = getLib().IEngine_Connect(connectionString);
        checkError(errorNo, "connection string='" + connectionString + "'");
    }

    /**
     * Runs on the database attached to this instance's connection, since select() runs first.
     */
    public void clearDatabase() throws IDKitException {
        select();
        int errorNo = getLib().IEngine_ClearDatabase();
        checkError(errorNo);
    }

    /**
     * Takes the user's read lock only (modificationAccess false), because the record is passed to
     * the engine, not changed. The engine writes the new record id into the IntByReference, which
     * becomes the return value.
     */
    public int registerUser(final User user) throws IDKitException {
        return handleUserAPICall(new Callable<Integer>() {
            @Override
            public Integer call() throws IDKitException {
                IntByReference id = new IntByReference();
                checkError(getLib().IEngine_RegisterUser(user.getUserPointer(), id));
                return id.getValue();
            }
        }, user, false);
    }

    /**
     * Same locking as registerUser, but the caller picks the id and nothing is returned.
     */
    public void registerUserAs(final User user, final int id) throws IDKitException {
        handleUserAPICall(new Callable<Void>() {
            @Override
            public Void call() throws IDKitException {
                checkError(getLib().IEngine_RegisterUserAs(user.getUserPointer(), id));
                return null;
            }
        }, user, false);
    }

    /**
     * Stores the user under an existing id. The Java User is only read-locked, since it is the
     * source of the data.
     */
    public void updateUser(final User user, final int id) throws IDKitException {
        handleUserAPICall(new Callable<Void>() {
            @Override
            public Void call() throws IDKitException {
                checkError(getLib().IEngine_UpdateUser(user.getUserPointer(), id));
                return null;
            }
        }, user, false);
    }

    /**
     * Works by id alone, with no User object and no user locks.
     */
    public void removeUser(int userId) throws IDKitException {
        select();
        int errorNo = getLib().IEngine_RemoveUser(userId);
        checkError(errorNo);
    }

    /**
     * Any nonzero flag from the engine counts as present.
     */
    public boolean userExists(int userId) throws IDKitException {
        select();
        IntByReference exists = new IntByReference();
        int errorNo = getLib().IEngine_UserExists(userId, exists);
        checkError(errorNo);
        return exists.getValue() != 0;
    }

    /**
     * Builds a User bound to this instance and lets the engine fill it. A zero existence flag
     * returns null instead of the unfilled object; other failures still throw through checkError.
     */
    public User getUserIfExists(int userId) throws IDKitException {
        select();
        User u = new User(this);
        IntByReference userExists = new IntByReference();

        int errorNo = getLib().IEngine_GetUserIfExists(u.getUserPointer(), userId, userExists);
        checkError(errorNo);

        if (userExists.getValue() == 0)
        {
            return null;
        }

        return u;
    }

    /**
     * Unlike getUserIfExists, a missing user is reported only through the native result code and
     * checkError, never as a null return.
     */
    public User getUser(int userId) throws IDKitException {
        select();
        User u = new User(this);
        int errorNo = getLib().IEngine_GetUser(u.getUserPointer(), userId);
        checkError(errorNo);
        return u;
    }

    /**
     * The count comes back through the IntByReference after a successful result code.
     */
    public int getUserCount() throws IDKitException {
        select();
        IntByReference userCount = new IntByReference();
        int errorNo = getLib().IEngine_GetUserCount(userCount);
        checkError(errorNo);
        return userCount.getValue();
    }

    /**
     * Returns the integer the engine writes, after selecting this connection.
     */
    public int getMemoryUsage() throws IDKitException {
        select();
        IntByReference usage = new IntByReference();
        int errorNo = getLib().IEngine_GetMemoryUsage(usage);
        checkError(errorNo);
        return usage.getValue();
    }

    /**
     * Reads the limit in effect for the selected connection.
     */
    public int getUserLimit() throws IDKitException {
        select();
        IntByReference limit = new IntByReference();
        int errorNo = getLib().IEngine_GetUserLimit(limit);
        checkError(errorNo);
        return limit.getValue();
    }

    /**
     * Generates a hardware identifier unique for the hardware of the host. The value is suitable for generating
     * a license for a specific computer.
     *
     * @return an unique hardware identifier
     */
    public static byte[] getHardwareId() throws IDKitException {
        // Uses AUTO, whose code is 0.
        return getHardwareId(HardwareIdMethod.IENGINE_HARDWARE_ID_METHOD_AUTO);
    }

    /**
     * Generates a hardware identifier unique for the hardware of the host. The value is suitable for generating
     * a license for a specific computer using the specified method
     *
     * @param method the method to compute the hardware identifier
     * @return an unique hardware identifier
     */
    public static byte[] getHardwareId(HardwareIdMethod method) throws IDKitException {
        // Sends method.ordinal(), not getValue(). The two agree only because the constants are
        // declared in the order of their values, 0 to 9. The usual two-call pattern follows: a
        // size query, then a fill.
        IntByReference size = new IntByReference();
        int errorNo = getLib().IEngine_GetHardwareIdByMethod(method.ordinal(), null, size);
        checkError(errorNo);
        byte[] hardwareId = new byte[size.getValue()];
        errorNo = getLib().IEngine_GetHardwareIdByMethod(method.ordinal(), hardwareId, size);
        checkError(errorNo);

        return hardwareId;
    }

    /**
     * Each value equals the constant's ordinal. getHardwareId depends on this, because it sends
     * the ordinal.
     */
    public enum HardwareIdMethod {
        IENGINE_HARDWARE_ID_METHOD_AUTO(0),
        IENGINE_HARDWARE_ID_METHOD_DISKID(1),
        IENGINE_HARDWARE_ID_METHOD_MAC(2),
        IENGINE_HARDWARE_ID_METHOD_SERIALNO(3),
        IENGINE_HARDWARE_ID_METHOD_IMEI(4),
        IENGINE_HARDWARE_ID_METHOD_SMBIOS(5),
        IENGINE_HARDWARE_ID_METHOD_AMAZON(6),
        IENGINE_HARDWARE_ID_METHOD_APPID(7),
        IENGINE_HARDWARE_ID_METHOD_PHY(8),
        IENGINE_HARDWARE_ID_METHOD_MAC_ADDR(9);

        private final int value;

        HardwareIdMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Two native calls. The first passes null buffers and learns the buffer sizes and every
     * numeric field. The second fills the hardware id, client id and license file location
     * buffers.
     */
    public LicenseInformation getLicenseInformation() throws IDKitException {
        select();
        LicenseInformation licenseInfo = new LicenseInformation();
        IntByReference hwIdSize = new IntByReference();
        IntByReference clientSize = new IntByReference();
        IntByReference clientLimit = new IntByReference();
        IntByReference userLimit = new IntByReference();
        IntByReference expYear = new IntByReference();
        IntByReference expMonth = new IntByReference();
        IntByReference expDay = new IntByReference();
        // Note the argument order: userLimit comes before clientLimit, matching the native
        // signature.
        int errorNo = getLib().IEngine_GetLicenseInformation(null, hwIdSize, null, clientSize, userLimit, clientLimit,
                expYear, expMonth, expDay, null);
        checkError(errorNo);
        licenseInfo.hwId = new byte[hwIdSize.getValue()];
        licenseInfo.clientId = new byte[clientSize.getValue()];
        // The location buffer is a fixed 4096 bytes instead of being sized by the engine, and it
        // is returned at that length with any unused bytes left zero.
        licenseInfo.licenseFileLocation = new byte[4096];
        licenseInfo.userLimit = userLimit.getValue();
        licenseInfo.clientLimit = clientLimit.getValue();
        licenseInfo.expirationYear = expYear.getValue();
        licenseInfo.expirationMonth = expMonth.getValue();
        licenseInfo.expirationDay = expDay.getValue();
        // The numeric references are null here because their values were already copied out after
        // the first call.
        errorNo = getLib().IEngine_GetLicenseInformation(licenseInfo.hwId, hwIdSize, licenseInfo.clientId, clientSize,
                null, null, null, null, null, licenseInfo.licenseFileLocation);
        checkError(errorNo);
        return licenseInfo;
    }

    /**
     * Same two-call sequence as the instance method, but with no select(), so it runs with
     * whatever connection state the thread already has.
     */
    public static LicenseInformation getLicenseInformationStatic() throws IDKitException {
        LicenseInformation licenseInfo = new LicenseInformation();
        IntByReference hwIdSize = new IntByReference();
        IntByReference clientSize = new IntByReference();
        IntByReference clientLimit = new IntByReference();
        IntByReference userLimit = new IntByReference();
        IntByReference expYear = new IntByReference();
        IntByReference expMonth = new IntByReference();
        IntByReference expDay = new IntByReference();
        int errorNo = getLib().IEngine_GetLicenseInformation(null, hwIdSize, null, clientSize, userLimit, clientLimit,
                expYear, expMonth, expDay, null);
        checkError(errorNo);
        licenseInfo.hwId = new byte[hwIdSize.getValue()];
        licenseInfo.clientId = new byte[clientSize.getValue()];
        licenseInfo.licenseFileLocation = new byte[4096];
        licenseInfo.userLimit = userLimit.getValue();
        licenseInfo.clientLimit = clientLimit.getValue();
        licenseInfo.expirationYear = expYear.getValue();
        licenseInfo.expirationMonth = expMonth.getValue();
        licenseInfo.expirationDay = expDay.getValue();
        errorNo = getLib().IEngine_GetLicenseInformation(licenseInfo.hwId, hwIdSize, licenseInfo.clientId, clientSize,
                null, null, null, null, null, licenseInfo.licenseFileLocation);
        checkError(errorNo);
        return licenseInfo;
    }

    @Deprecated
    public String getLicenseValue(String key) throws IDKitException {
        IntByReference size = new IntByReference();
        int errorNo = getLib().IEngine_GetLicenseValue(key, null, size);
        checkError(errorNo);
        byte[] buffer = new byte[size.getValue()];
        errorNo = getLib().IEngine_GetLicenseValue(key, buffer, size);
        checkError(errorNo);
        return Native.toString(buffer);
    }

    /**
     * Takes the encoded image bytes with their full length. The native class number is used as an
     * index into FingerprintClass.values().
     */
    public FingerprintClass getFingerprintClass(byte[] fingerprintImage) throws IDKitException {
        select();
        IntByReference result = new IntByReference(0);
        int errorNo = getLib().IEngine_GetFingerprintClass(fingerprintImage, fingerprintImage.length, result);
        checkError(errorNo);
        // 0 maps to Unknown, 1 to LeftLoop, 2 to RightLoop, 3 to Arch and 4 to Whorl. A number
        // outside 0..4 throws ArrayIndexOutOfBoundsException.
        return FingerprintClass.values()[result.getValue()];
    }

    /**
     * Returns the engine's presence value as a raw int, without mapping it to an enum.
     */
    public int getFingerprintPresence(byte[] fingerprintImage) throws IDKitException {
        select();
        IntByReference result = new IntByReference(0);
        int errorNo = getLib().IEngine_GetFingerprintPresence(fingerprintImage, fingerprintImage.length, result);
        checkError(errorNo);
        return result.getValue();
    }

    /**
     * The raw pixels are sent with their width, height and target format ordinal. The first call
     * returns only the encoded size; the second writes into a buffer of exactly that size.
     */
    public byte[] convertRawToImage(int width, int height, ImageFormat format, byte[] image) throws IDKitException {
        select();
        IntByReference size = new IntByReference();
        int errorNo = getLib().IEngine_ConvertRawToImage(image, width, height, format.ordinal(), null, size);
        checkError(errorNo);
        byte[] buffer = new byte[size.getValue()];
        errorNo = getLib().IEngine_ConvertRawToImage(image, width, height, format.ordinal(), buffer, size);
        checkError(errorNo);
        return buffer;
    }

    /**
     * Forwards the image's width, height and pixel array. DPI fields, if any, are not passed on.
     */
    public byte[] convertRawToImage(RawGrayscaleImage image, ImageFormat format) throws IDKitException {
        return convertRawToImage(image.width, image.height, format, image.pixelData);
    }

    public RawGrayscaleImage convertImageToRaw(byte[] imageData) throws IDKitException {

        select();
        int errorNo;

        IntByReference width = new IntByReference();
        IntByReference height = new IntByReference();

        // If the loaded library does not export IEngine_ConvertImageToRaw, JNA throws
        // UnsatisfiedLinkError when it is invoked, and the BMP-only converter with the same
        // argument layout is used instead.
        try {
            errorNo = getLib().IEngine_ConvertImageToRaw(imageData, imageData.length, null, width, height);
        } catch (UnsatisfiedLinkError e) {
            errorNo = getLib().IEngine_ConvertBmp2RawImageEx(imageData, imageData.length, null, width, height);
        }
        checkError(errorNo);
        // One byte per pixel: a 400 by 500 image needs 200000 bytes.
        byte[] rawImageData = new byte[width.getValue() * height.getValue()];

        // The fallback is decided again for the fill call. Both calls end up using whichever
        // symbol is present.
        try {
            errorNo = getLib().IEngine_ConvertImageToRaw(imageData, imageData.length, rawImageData, width, height);
        } catch (UnsatisfiedLinkError e) {
            errorNo = getLib().IEngine_ConvertBmp2RawImageEx(imageData, imageData.length, rawImageData, width, height);
        }
        checkError(errorNo);

        return new RawGrayscaleImage(width.getValue(), height.getValue(), rawImageData);
    }

    /**
     * Two-call conversion: the size query with a null buffer, then the fill into a buffer of
     * exactly that size.
     */
    public byte[] convertImage(byte[] imageData, ImageFormat newFormat) throws IDKitException {
        select();
        IntByReference size = new IntByReference(0);
        int errorNo = getLib().IEngine_ConvertImage(imageData, imageData.length, newFormat.ordinal(), null, size);
        checkError(errorNo);
        byte[] buffer = new byte[size.getValue()];
        errorNo = getLib().IEngine_ConvertImage(imageData, imageData.length, newFormat.ordinal(), buffer, size);
        checkError(errorNo);
        return buffer;
    }

    /**
     * Single-call variant with a caller-chosen upper bound, which avoids the size query.
     */
    public byte[] convertImage(byte[] imageData, ImageFormat newFormat, int limit) throws IDKitException {
        select();
        byte[] buffer = new byte[limit];
        // The size reference starts at the buffer length, so the engine is told how much room it
        // has. It is expected to overwrite the reference with the number of bytes actually
        // written.
        IntByReference size = new IntByReference(limit);
        int errorNo = getLib().IEngine_ConvertImage(imageData, imageData.length, newFormat.ordinal(), buffer, size);
        checkError(errorNo);

        // The result is trimmed to the written length. With limit 100000 and a reported size of
        // 42000, a 42000-byte array is returned.
        int floatingSize = size.getValue();
        byte[] clippedBuffer = new byte[floatingSize];
        System.arraycopy(buffer, 0, clippedBuffer, 0, floatingSize);

        return clippedBuffer;
    }

    @Deprecated
    RawGrayscaleImage rescaleImage(RawGrayscaleImage image) throws IDKitException {
        select();

        IntByReference width = new IntByReference(0);
        IntByReference height = new IntByReference(0);
        int dpi = 0;
        // The resolution sent is the integer mean of the two axes; for example dpiX 500 and dpiY
        // 508 give 504. Without DPI the engine receives 0.
        if (image.hasDPI()) {
            dpi = (image.dpiX + image.dpiY) / 2;
        }
        // Two calls again: the first learns the output width and height, the second fills width
        // times height bytes.
        int errorNo = getLib().IEngine_RescaleImage(image.pixelData, image.width, image.height, dpi, null, width, height);
        checkError(errorNo);
        byte[] result = new byte[width.getValue() * height.getValue()];
        errorNo = getLib().IEngine_RescaleImage(image.pixelData, image.width, image.height, dpi, result, width, height);
        checkError(errorNo);

        // The result is tagged 500 dpi on both axes, whatever the input resolution was.
        int verticalDPI = 500;
        int horizontalDPI = 500;
        return new RawGrayscaleImage(width.getValue(), height.getValue(), result, horizontalDPI, verticalDPI);
    }

    /**
     * Both users are read-locked. handleUserAPICall orders the two locks by native address, so two
     * threads matching the same pair in opposite roles do not deadlock.
     */
    public int matchFingerprints(final User probe, final int fingerprintIndexProbe, final User gallery, final int
            fingerprintIndexGallery) throws IDKitException {
        return handleUserAPICall(new Callable<Integer>() {
            @Override
            public Integer call() throws IDKitException {
                IntByReference score = new IntByReference();
                checkError(getLib().IEngine_MatchFingerprints(probe.getUserPointer(), fingerprintIndexProbe,
                        gallery.getUserPointer(), fingerprintIndexGallery, score));
                return score.getValue();
            }
        }, probe, false, gallery, false);
    }


    @Deprecated
    public MatchResultEx matchFingerprintsEx(final User probe, final int fingerprintIndexProbe, final User gallery,
                                             final int fingerprintIndexGallery) throws IDKitException {
        return handleUserAPICall(new Callable<MatchResultEx>() {
            @Override
            public MatchResultEx call() throws IDKitException {
                IntByReference score = new IntByReference();

                IntByReference deltaX = new IntByReference();
                IntByReference deltaY = new IntByReference();
                ByteByReference deltaAngle = new ByteByReference();

                // Filled by the first call and reused by the second. The second call also receives
                // it, so it carries the array capacity in.
                IntByReference assocCount = new IntByReference();

                // First call with null arrays to find out the number of associations.
                checkError(getLib().IEngine_MatchFingerprintsEx(
                        probe.getUserPointer(), fingerprintIndexProbe,
                        gallery.getUserPointer(), fingerprintIndexGallery,
                        score, deltaX, deltaY, deltaAngle, assocCount, null, null, null));

                // All three arrays get the association count from the first call. JNA maps Java
                // char arrays to native wide-character arrays.
                char[] associationsProbe = new char[assocCount.getValue()];
                char[] associationsGallery = new char[assocCount.getValue()];
                byte[] associationsQuality = new byte[assocCount.getValue()];

                // Second call with correctly sized arrays of associations filled.
                checkError(getLib().IEngine_MatchFingerprintsEx(
                        probe.getUserPointer(), fingerprintIndexProbe,
                        gallery.getUserPointer(), fingerprintIndexGallery,
                        score, deltaX, deltaY, deltaAngle, assocCount, associationsProbe, associationsGallery,
                        associationsQuality));


                // Widened to int arrays for the result. A char widens unsigned; a byte quality is
                // sign-extended.
                int[] associationV2Probe = new int[assocCount.getValue()];
                int[] associationV2Gallery = new int[assocCount.getValue()];
                int[] associationV2Quality = new int[assocCount.getValue()];
                for (int i = 0; i < assocCount.getValue(); i++) {
                    associationV2Probe[i] = associationsProbe[i];
                    associationV2Gallery[i] = associationsGallery[i];
                    associationV2Quality[i] = associationsQuality[i];
                }

                // The delta angle stays a single byte, stored in MatchResult.dAngle. Both index
                // slots in the parent are -1.
                return new MatchResultEx(score.getValue(), deltaX.getValue(), deltaY.getValue(),
                        deltaAngle.getValue(), assocCount.getValue(),
                        associationV2Probe, associationV2Gallery, associationV2Quality);
            }
        }, probe, false, gallery, false);
    }

    /**
     * Face indices play the same role as fingerprint indices in matchFingerprints; both users are
     * only read-locked.
     */
    public int matchFaces(final User probe, final int faceIndexProbe, final User gallery, final int faceIndexGallery) throws IDKitException {
        return handleUserAPICall(new Callable<Integer>() {
            @Override
            public Integer call() throws IDKitException {

                IntByReference score = new IntByReference();

                checkError(getLib().IEngine_MatchFaces(
                        probe.getUserPointer(), faceIndexProbe,
                        gallery.getUserPointer(), faceIndexGallery,
                        score));
                return score.getValue();
            }
        }, probe, false, gallery, false);
    }

    /**
     * Same shape as matchFaces, but for iris records.
     */
    public int matchIrises(final User probe, final int irisIndexProbe, final User gallery, final int irisIndexGallery) throws IDKitException {
        return handleUserAPICall(new Callable<Integer>() {
            @Override
            public Integer call() throws IDKitException {

                IntByReference score = new IntByReference();

                checkError(getLib().IEngine_MatchIrises(
                        probe.getUserPointer(), irisIndexProbe,
                        gallery.getUserPointer(), irisIndexGallery,
                        score));
                return score.getValue();
            }
        }, probe, false, gallery, false);
    }

    /**
     * Returns the score together with the translation and rotation between the two fingerprints.
     */
    public MatchResult matchTransformation(final User probe, final int fingerprintIndexProbe,
                                           final User gallery, final int fingerprintIndexGallery) throws IDKitException {
        return handleUserAPICall(new Callable<MatchResult>() {
            @Override
            public MatchResult call() throws IDKitException {
                IntByReference score = new IntByReference();
                IntByReference translationX = new IntByReference();
                IntByReference translationY = new IntByReference();
                ByteByReference rotation = new ByteByReference();
                checkError(getLib().IEngine_MatchFingerprints_transformation(
                        probe.getUserPointer(), fingerprintIndexProbe,
                        gallery.getUserPointer(), fingerprintIndexGallery,
                        score, translationX, translationY, rotation));

                // The best-index and matching-count slots do not apply here and are filled with
                // -1.
                return new MatchResult(score.getValue(), -1, -1, translationX.getValue(), translationY.getValue(), rotation.getValue());
            }
        }, probe, false, gallery, false);
    }

    @Deprecated
    public MatchWithIntermediates matchUsersWithIntermediates(final User u1, final User u2) throws IDKitException {
        return handleUserAPICall(new Callable<MatchWithIntermediates>() {
            @Override
            public MatchWithIntermediates call() throws IDKitException {
                // instantiate
                IntByReference score = new IntByReference();
                // Upper bound on the number of pairwise comparisons. With faces 2 and 1,
                // fingerprints 3 and 2 and no irises, 2*1 + 3*2 + 0 = 8 entries are reserved.
                int matchCount_pessimistic = u1.getFaceCount() * u2.getFaceCount() + u1.getFingerprintCount() * u2.getFingerprintCount() + u1.getIrisCount() * u2.getIrisCount();
                // When the users hold no records the bound would be 0, so at least one entry is
                // still allocated.
                if (matchCount_pessimistic <= 0)
                    matchCount_pessimistic = 1;
                // In-out: it tells the engine the capacity and receives the number of matches
                // actually written.
                IntByReference matchCount = new IntByReference(matchCount_pessimistic);
                IDKitLib.IEngine_IntermediateMatch.ByReference byReference = new IDKitLib.IEngine_IntermediateMatch.ByReference();
                // JNA's toArray makes this structure the first element of a contiguous native
                // array of the given length, so passing byReference hands the engine the start of
                // that array.
                IDKitLib.IEngine_IntermediateMatch[] matches = (IDKitLib.IEngine_IntermediateMatch[]) byReference.toArray(matchCount_pessimistic);

                IDKitLib.IEngine_ModalityScores.ByReference byReferenceMS = new IDKitLib.IEngine_ModalityScores.ByReference();

                checkError(getLib().IEngine_MatchUsersWithIntermediates(u1.getUserPointer(), u2.getUserPointer(), score, byReference, matchCount, byReferenceMS));

                // Only the count returned by the engine is copied into the result, not the full
                // reserved length.
                return new MatchWithIntermediates(score.getValue(), matches, matchCount.getValue(), byReferenceMS);
            }
        }, u1, false, u2, false);
    }

    public MatchResult matchUsers(final User probe, final User gallery) throws IDKitException {
        return handleUserAPICall(new Callable<MatchResult>() {
            @Override
            public MatchResult call() throws IDKitException {
                IntByReference score = new IntByReference();
                IntByReference matchingFingerCount = new IntByReference();
                checkError(getLib().IEngine_MatchUsers(probe.getUserPointer(), gallery.getUserPointer(), score, matchingFingerCount));
                // User-level matches have no single best index, so -1 fills that slot. The
                // engine's matching finger count fills the third.
                return new MatchResult(score.getValue(), -1, matchingFingerCount.getValue());
            }
        }, probe, false, gallery, false);
    }

    /**
     * The gallery side is a stored id, so only the probe user is locked.
     */
    public MatchResult matchUser(final User probe, final int galleryUserId) throws IDKitException {
        return handleUserAPICall(new Callable<MatchResult>() {
            @Override
            public MatchResult call() throws IDKitException {
                IntByReference score = new IntByReference();
                IntByReference matchingFingerCount = new IntByReference();
                checkError(getLib().IEngine_MatchUser(probe.getUserPointer(), galleryUserId, score, matchingFingerCount));
                return new MatchResult(score.getValue(), -1, matchingFingerCount.getValue());
            }
        }, probe, false);
    }

    public int matchUsersModalities(final User probe, final User gallery, final MatchingModalities... modalities) throws IDKitException {
        return handleUserAPICall(new Callable<Integer>() {
            @Override
            public Integer call() throws IDKitException {
                // The modalities are ORed into a bit mask: FINGER and IRIS give 1 | 8 = 9. No
                // arguments give 0, and because ALL is -1, adding ALL always yields -1.
                int mask = 0;
                for (int i = 0; i < modalities.length; i++)
                    mask = mask | modalities[i].getValue();
                IntByReference score = new IntByReference();
                checkError(getLib().IEngine_MatchUsersModalities(probe.getUserPointer(), gallery.getUserPointer(), mask, score));
                return score.getValue();
            }
        }, probe, false, gallery, false);
    }

    @Deprecated
    public MatchWithIntermediates matchUsersModalitiesWithIntermediates(final User u1, final User u2, final MatchingModalities ... modalities) throws IDKitException {
        return handleUserAPICall(new Callable<MatchWithIntermediates>() {
            @Override
            public MatchWithIntermediates call() throws IDKitException {
                int mask = 0;
                for (int i = 0; i < modalities.length; i++)
                    mask = mask | modalities[i].getValue();
                // instantiate
                IntByReference score = new IntByReference();
                // Same capacity bound as matchUsersWithIntermediates. It counts every modality,
                // whatever the mask selects.
                int matchCount_pessimistic = u1.getFaceCount() * u2.getFaceCount() + u1.getFingerprintCount() * u2.getFingerprintCount() + u1.getIrisCount() * u2.getIrisCount();
                if (matchCount_pessimistic <= 0)
                    matchCount_pessimistic = 1;
                IntByReference matchCount = new IntByReference(matchCount_pessimistic);
                IDKitLib.IEngine_IntermediateMatch.ByReference byReference = new IDKitLib.IEngine_IntermediateMatch.ByReference();
                IDKitLib.IEngine_IntermediateMatch[] matches = (IDKitLib.IEngine_IntermediateMatch[]) byReference.toArray(matchCount_pessimistic);

                IDKitLib.IEngine_ModalityScores.ByReference byReferenceMS = new IDKitLib.IEngine_ModalityScores.ByReference();

                checkError(getLib().IEngine_MatchUsersModalitiesWithIntermediates(u1.getUserPointer(), u2.getUserPointer(), mask, score, byReference, matchCount, byReferenceMS));

                return new MatchWithIntermediates(score.getValue(), matches, matchCount.getValue(), byReferenceMS);
            }
        }, u1, false, u2, false);
    }

    /**
     * Compares one probe fingerprint against a stored user. The engine reports which gallery
     * fingerprint matched best, and that index goes into bestIndex.
     */
    public MatchResult matchFingerprint(final User probe, final int fingerprintIndex, final int galleryUserId) throws IDKitException {
        return handleUserAPICall(new Callable<MatchResult>() {
            @Override
            public MatchResult call() throws IDKitException {
                IntByReference score = new IntByReference();
                IntByReference bestFingerprintIndex = new IntByReference();
                checkError(getLib().IEngine_MatchFingerprint(probe.getUserPointer(), fingerprintIndex, galleryUserId, bestFingerprintIndex, score));
                return new MatchResult(score.getValue(), bestFingerprintIndex.getValue(), -1);
            }
        }, probe, false);
    }

    /**
     * Face counterpart of matchFingerprint. bestIndex holds the best gallery face index.
     */
    public MatchResult matchFace(final User probe, final int faceIndex, final int galleryUserId) throws IDKitException {
        return handleUserAPICall(new Callable<MatchResult>() {
            @Override
            public MatchResult call() throws IDKitException {
                IntByReference score = new IntByReference();
                IntByReference bestFaceIndex = new IntByReference();
                checkError(getLib().IEngine_MatchFace(probe.getUserPointer(), faceIndex, galleryUserId, bestFaceIndex, score));
                return new MatchResult(score.getValue(), bestFaceIndex.getValue(), -1);
            }
        }, probe, false);
    }

    /**
     * Iris counterpart of matchFingerprint. bestIndex holds the best gallery iris index.
     */
    public MatchResult matchIris(final User probe, final int irisIndex, final int galleryUserId) throws IDKitException {
        return handleUserAPICall(new Callable<MatchResult>() {
            @Override
            public MatchResult call() throws IDKitException {
                IntByReference score = new IntByReference();
                IntByReference bestIrisIndex = new IntByReference();
                checkError(getLib().IEngine_MatchIris(probe.getUserPointer(), irisIndex, galleryUserId, bestIrisIndex, score));
                return new MatchResult(score.getValue(), bestIrisIndex.getValue(), -1);
            }
        }, probe, false);
    }

    /**
     * Counts leading positive ids. The first zero or negative entry ends the list, so {7, 3, 0, 0}
     * gives 2, and so does {7, 3, 0, 9}.
     */
    private static int realCandidatesCount(int[] candidateUserIDs) {
        int count = 0;
        while (count < candidateUserIDs.length && candidateUserIDs[count] > 0) {
            count++;
        }
        return count;
    }

    /**
     * Like realCandidatesCount, but zero counts as a real entry and only a negative value ends the
     * list: {0, 4, -1} gives 2.
     */
    private static int realCandidatesCountInMemory(int[] candidateUserIDs) {
        int count = 0;
        while (count < candidateUserIDs.length && candidateUserIDs[count] >= 0) {
            count++;
        }
        return count;
    }

    /**
     * Result arrays are sized by the current best-candidates parameter, and the engine fills them
     * in rank order.
     */
    public SearchResult[] findUser(final User probe) throws IDKitException {
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                // getParameter runs select() again. Because handleUserAPICall has just selected
                // this instance, that finds it already current and does no native select.
                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] scores = new int[candidatesCount];
                int[] candidateUserIDs = new int[candidatesCount];
                checkError(getLib().IEngine_FindUser(probe.getUserPointer(), candidateUserIDs, scores));

                int realCount = realCandidatesCount(candidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    // Each score packs two values: the low 16 bits are the score and the higher
                    // bits the total match count. 0x000301F4 gives score 500 and totalMatches 3.
                    // The arithmetic shift keeps the sign.
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = candidateUserIDs[i];
                    results[i].bestIndex = -1;
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * The caller's id list restricts the search. The best results come back in separate arrays
     * sized by the best-candidates parameter.
     */
    public SearchResult[] findUserInSelection(final User probe, final int[] candidateUserIDs) throws IDKitException {
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                // This null check runs inside the closure, after the probe's lock has been taken
                // and the connection selected; it returns null rather than an empty array.
                if (candidateUserIDs == null) return null;

                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] scores = new int[candidatesCount];
                int[] bestCandidateUserIDs = new int[candidatesCount];
                // The full length of the caller's list is passed as the candidate count, so every
                // id in it is considered.
                checkError(getLib().IEngine_FindUserInSelection(probe.getUserPointer(), candidateUserIDs.length,
                        candidateUserIDs, bestCandidateUserIDs, scores));

                int realCount = realCandidatesCount(bestCandidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = bestCandidateUserIDs[i];
                    results[i].bestIndex = -1;
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * Like findUser, but searches with one probe fingerprint. The engine also reports which stored
     * fingerprint matched best for each candidate.
     */
    public SearchResult[] findFingerprint(final User probe, final int fingerprintIndex) throws IDKitException {
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] scores = new int[candidatesCount];
                int[] candidateUserIDs = new int[candidatesCount];
                int[] bestFingerprintIndexes = new int[candidatesCount];
                checkError(getLib().IEngine_FindFingerprint(probe.getUserPointer(), fingerprintIndex, candidateUserIDs,
                        bestFingerprintIndexes, scores));

                int realCount = realCandidatesCount(candidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = candidateUserIDs[i];
                    // Here bestIndex comes from the engine instead of being -1.
                    results[i].bestIndex = bestFingerprintIndexes[i];
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * Combines the restricted id list of findUserInSelection with the per-fingerprint best index
     * of findFingerprint.
     */
    public SearchResult[] findFingerprintInSelection(final User probe, final int fingerprintIndex,
                                                     final int[] candidateUserIDs) throws IDKitException {
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                if (candidateUserIDs == null) return null;

                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] scores = new int[candidatesCount];
                int[] bestCandidateUserIDs = new int[candidatesCount];
                int[] bestFingerprintIndexes = new int[candidatesCount];
                checkError(getLib().IEngine_FindFingerprintInSelection(probe.getUserPointer(), fingerprintIndex,
                        candidateUserIDs.length, candidateUserIDs, bestCandidateUserIDs,
                        bestFingerprintIndexes, scores));

                int realCount = realCandidatesCount(bestCandidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = bestCandidateUserIDs[i];
                    results[i].bestIndex = bestFingerprintIndexes[i];
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * The null check happens before any lock is taken, unlike findUserInSelection, so a null
     * candidate array returns null without touching the probe.
     */
    public SearchResult[] findUserInMemory(final User probe, final Pointer[] candidatesInMemory) throws IDKitException {
        if (candidatesInMemory == null) return null;
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] scores = new int[candidatesCount];
                int[] candidateUserIDs = new int[candidatesCount];
                // The candidates are native user pointers rather than stored ids. Their count is
                // the array length.
                checkError(getLib().IEngine_FindUserInMemory(probe.getUserPointer(), candidatesInMemory.length,
                        candidatesInMemory, candidateUserIDs, scores));

                // Uses the in-memory counter, so a zero value in the id array counts as a result.
                int realCount = realCandidatesCountInMemory(candidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = candidateUserIDs[i];
                    results[i].bestIndex = -1;
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * In-memory search of one fingerprint. It stops reading results at the first negative value,
     * like findUserInMemory.
     */
    public SearchResult[] findFingerprintInMemory(final User probe, final int fingerprintIndex,
                                                  final Pointer[] candidatesInMemory) throws IDKitException {
        if (candidatesInMemory == null) return null;
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] scores = new int[candidatesCount];
                int[] candidateUserIDs = new int[candidatesCount];
                int[] bestFingerprintIndexes = new int[candidatesCount];
                checkError(getLib().IEngine_FindFingerprintInMemory(probe.getUserPointer(), fingerprintIndex,
                        candidatesInMemory.length, candidatesInMemory, candidateUserIDs,
                        bestFingerprintIndexes, scores));

                int realCount = realCandidatesCountInMemory(candidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = candidateUserIDs[i];
                    results[i].bestIndex = bestFingerprintIndexes[i];
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * The query string narrows which stored users are searched. Result parsing is the same as in
     * findUser.
     */
    public SearchResult[] findUserByQuery(final User probe, final String query) throws IDKitException {
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] candidateUserIDs = new int[candidatesCount];
                int[] scores = new int[candidatesCount];
                checkError(getLib().IEngine_FindUserByQuery(probe.getUserPointer(), query,
                        candidateUserIDs, scores));

                int realCount = realCandidatesCount(candidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = candidateUserIDs[i];
                    results[i].bestIndex = -1;
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * Query-filtered fingerprint search. bestIndex carries the engine's best stored fingerprint
     * for each candidate.
     */
    public SearchResult[] findFingerprintByQuery(final User probe, final int fingerprintIndex,
                                                 final String query) throws IDKitException {
        return handleUserAPICall(new Callable<SearchResult[]>() {
            @Override
            public SearchResult[] call() throws IDKitException {
                int candidatesCount = getParameter(InstanceParameter.CFG_BEST_CANDIDATES_COUNT);
                int[] candidateUserIDs = new int[candidatesCount];
                int[] bestFingerprintIndexes = new int[candidatesCount];
                int[] scores = new int[candidatesCount];
                checkError(getLib().IEngine_FindFingerprintByQuery(probe.getUserPointer(), fingerprintIndex, query,
                        candidateUserIDs, bestFingerprintIndexes, scores));

                int realCount = realCandidatesCount(candidateUserIDs);

                SearchResult[] results = new SearchResult[realCount];
                for (int i = 0; i < realCount; ++i) {
                    results[i] = new SearchResult();
                    results[i].score = scores[i] & 0xFFFF;
                    results[i].totalMatches = scores[i] >> 16;
                    results[i].userID = candidateUserIDs[i];
                    results[i].bestIndex = bestFingerprintIndexes[i];
                }
                return results;
            }
        }, probe, false);
    }

    /**
     * Fills the collection's native handle with matching ids. checkOpened runs after select() and
     * before the native call.
     */
    public void getUserIDsByQuery(UserCollection collection, String query) throws IDKitException {
        select();
        collection.checkOpened();
        int errorNo = getLib().IEngine_GetUserIDsByQuery(collection.handle, query);
        checkError(errorNo);
    }

    /**
     * Same as getUserIDsByQuery with no filter: every stored id goes into the collection.
     */
    public void getAllUserIDs(UserCollection collection) throws IDKitException {
        select();
        collection.checkOpened();
        int errorNo = getLib().IEngine_GetAllUserIDs(collection.handle);
        checkError(errorNo);
    }

    /**
     * Single-user form. The second user is null, so only one lock is taken.
     */
    private <T> T handleUserAPICall(Callable<T> closure, User user, boolean modificationAccess) throws IDKitException {
        return handleUserAPICall(closure, user, modificationAccess, null, false);
    }

    /**
     * Returns null for a null user. Otherwise it returns the user's write lock when modification
     * is requested and the read lock if not, so many readers can share a user at once.
     */
    private static Lock lockHelper(User u, boolean modificationAccess) {
        if (u == null) return null;
        ReadWriteLock rwl = u.userLock;
        if (modificationAccess) {
            return rwl.writeLock();
        } else {
            return rwl.readLock();
        }
    }

    /**
     * Order of steps: take the locks, check the users are open, select this connection, run the
     * closure, then release the locks. Any non-IDKit exception from the closure is wrapped in an
     * IDKitException.
     */
    private <T> T handleUserAPICall(Callable<T> closure, User user1, boolean modificationAccess1, User user2,
                                    boolean modificationAccess2) throws IDKitException {
        T output;

        Lock lock1 = lockHelper(user1, modificationAccess1);

        Lock lock2 = lockHelper(user2, modificationAccess2);

        // With one user only its lock is taken; there is no second lock to order against.
        if (lock2 == null) {
            lock1.lock();
        } else {
            // lock in a fixed order to avoid deadlocks between two users
            if (Pointer.nativeValue(user1.user) < Pointer.nativeValue(user2.user)) {
                // Example: addresses 0x1000 and 0x2000 lock user1 first. Swapping the two users
                // yields the same order, so two threads passing the users in opposite order wait
                // on the same first lock.
                lock1.lock();
                lock2.lock();
            } else {
                lock2.lock();
                lock1.lock();
            }
        }

        // The open checks run only after all locks are held, so they see the users in the
        // state they keep for the rest of the call. A failed check releases the locks.
        try {
            // If user1 is closed, or user2 is, checkOpened throws, and the block below releases
            // both locks before passing the exception on.
            user1.checkOpened();
            if (user2 != null) {
                user2.checkOpened();
            }
        } catch (Throwable t) {
            lock1.unlock();
            if (lock2 != null) {
                lock2.unlock();
            }
            throw t;
        }

        try {
            // IDKit might have been used with another user in this thread. Reselect.
            select();
            // The closure runs with the locks held, so no other thread can take a write lock on
            // these users until it returns.
            output = closure.call();
        } catch (Exception e) {
            // IDKitException passes through unchanged. Any other checked or runtime exception from
            // the closure becomes IDKitException(e).
            if (e instanceof IDKitException) {
                throw (IDKitException) e;
            } else {
                throw new IDKitException(e);
            }
        } finally {
            // Unlocking order does not need to mirror locking order, so both branches release
            // lock1 first.
            if (lock2 == null) {
                lock1.unlock();
            } else {
                lock1.unlock();
                lock2.unlock();
            }
        }
        return output;
    }

    /**
     * <b>IntermediateImages</b> is a collection of intermediate images that are produced in the
     * process of fingerprint minutiae extraction.
     */
    public class IntermediateImages {

        /**
         * The skeleton, filtered and binarized images have the input's dimensions; the block mask
         * has whatever dimensions the engine reports.
         */
        private RawGrayscaleImage skeletonImage;
        private RawGrayscaleImage filteredImage;
        private RawGrayscaleImage binarizedImage;
        private RawGrayscaleImage blockMask;


        /**
         * Stores the four images as given; the width and height arguments are not kept.
         */
        public IntermediateImages(int recordWidth, int recordHeight, RawGrayscaleImage skeletonImage,
                                  RawGrayscaleImage filteredImage, RawGrayscaleImage binarizedImage,
                                  RawGrayscaleImage blockMask) {


            this.skeletonImage = skeletonImage;
            this.filteredImage = filteredImage;
            this.binarizedImage = binarizedImage;
            this.blockMask = blockMask;

        }

        public RawGrayscaleImage getSkeletonImage() {

            return skeletonImage;

        }

        public RawGrayscaleImage getFilteredImage() {
            return filteredImage;
        }

        public RawGrayscaleImage getBinarizedImage() {
            return binarizedImage;
        }

        public RawGrayscaleImage getBlockMask() {
            return blockMask;
        }


    }

    /**
     * Returns all extracted fingerprint's intermediate images.
     *
     * @param rawImage input raw grayscale image
     * @return intermediate fingerprint images container
     * @throws IDKitException an error has occurred
     */
    @Deprecated
    public IntermediateImages getIntermediateImages(RawGrayscaleImage rawImage) throws IDKitException {

        // Each output buffer gets one byte per input pixel. Unlike most instance methods, this one
        // does not call select() first.
        int size = rawImage.width * rawImage.height;

        // These start at the input dimensions and the engine may overwrite them with the block
        // mask's dimensions.
        IntByReference recordWidth = new IntByReference(rawImage.width);
        IntByReference recordHeight = new IntByReference(rawImage.height);

        byte[] skeletonImage = new byte[size];
        byte[] filteredImage = new byte[size];
        byte[] binarizedImage = new byte[size];
        byte[] blockMask = new byte[size];

        int errorNo = getLib().IEngine_GetIntermediateImages(rawImage.pixelData, rawImage.width, rawImage.height,
                skeletonImage, filteredImage, binarizedImage, recordWidth, recordHeight, blockMask);
        checkError(errorNo);

        // The mask buffer is trimmed to the reported size. For a 400 by 500 input with a reported
        // 25 by 31 grid, 775 of the 200000 bytes are kept.
        int bufferSize = recordWidth.getValue() * recordHeight.getValue();
        byte[] blockMaskReal = Arrays.copyOfRange(blockMask, 0, bufferSize);

        IntermediateImages ii = new IntermediateImages(rawImage.width, rawImage.height,
                new RawGrayscaleImage(rawImage.width, rawImage.height, skeletonImage),
                new RawGrayscaleImage(rawImage.width, rawImage.height, filteredImage),
                new RawGrayscaleImage(rawImage.width, rawImage.height, binarizedImage),
                new RawGrayscaleImage(recordWidth.getValue(), recordHeight.getValue(), blockMaskReal));
        return ii;
    }

    /**
     * Numeric codes used by IntermediateMatch.modality: 0 unknown, 1 finger, 2 face, 3 iris. These
     * differ from MatchingModalities, where IRIS is 8.
     */
    public enum Modality {

        FINGER(1), FACE(2), IRIS(3), UNKNOWN(0);
        private final int value;

        /**
         * Any unlisted number, negative or above 3, maps to UNKNOWN rather than throwing.
         */
        public static Modality toModality(int value) {
            switch (value) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return FINGER;
                case 2:
                    return FACE;
                case 3:
                    return IRIS;
            }
            return UNKNOWN;
        }

        Modality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Declaration order is the mapping getFingerprintClass uses, so inserting or reordering
     * constants changes how native class numbers are read.
     */
    public enum FingerprintClass {
        Unknown,
        LeftLoop,
        RightLoop,
        Arch,
        Whorl
    }

    /**
     * Each value equals the constant's ordinal: 0 to 3.
     */
    public enum IrisImageType {
        IRIS_IMAGE_TYPE_DEFAULT(0),
        IRIS_IMAGE_TYPE_ISOTYPE2(1),
        IRIS_IMAGE_TYPE_ISOTYPE3(2),
        IRIS_IMAGE_TYPE_ISOTYPE7(3);

        private final int value;

        IrisImageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each value equals the constant's ordinal: 0 unknown, 1 left, 2 right.
     */
    public enum IrisPosition {
        UNKNOWN_EYE(0),
        LEFT_EYE(1),
        RIGHT_EYE(2);

        private final int value;

        IrisPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Fingers use 0 to 10 and match their ordinals. The palm and print codes 20, 21, 23 and 40
     * break that, so ordinal() and toInteger() differ from UNKNOWN_PALM onward.
     */
    public enum FingerPosition {
        UNKNOWN_FINGER(0),
        RIGHT_THUMB(1),
        RIGHT_INDEX(2),
        RIGHT_MIDDLE(3),
        RIGHT_RING(4),
        RIGHT_LITTLE(5),
        LEFT_THUMB(6),
        LEFT_INDEX(7),
        LEFT_MIDDLE(8),
        LEFT_RING(9),
        LEFT_LITTLE(10),
        UNKNOWN_PALM(20),
        RIGHT_FULL_PALM(21),
        LEFT_FULL_PALM(23),
        UNKNOWN_PRINT(40);

        private int value;

        FingerPosition(int value) {
            this.value = value;
        }

        /**
         * Unlisted values, such as 22 or 11, fall back to UNKNOWN_PRINT. toFingerprintPosition
         * returns null for the same input instead.
         */
        public static FingerPosition toPosition(int value) {
            switch (value) {
                case 0:
                    return UNKNOWN_FINGER;
                case 1:
                    return RIGHT_THUMB;
                case 2:
                    return RIGHT_INDEX;
                case 3:
                    return RIGHT_MIDDLE;
                case 4:
                    return RIGHT_RING;
                case 5:
                    return RIGHT_LITTLE;
                case 6:
                    return LEFT_THUMB;
                case 7:
                    return LEFT_INDEX;
                case 8:
                    return LEFT_MIDDLE;
                case 9:
                    return LEFT_RING;
                case 10:
                    return LEFT_LITTLE;
                case 20:
                    return UNKNOWN_PALM;
                case 21:
                    return RIGHT_FULL_PALM;
                case 23:
                    return LEFT_FULL_PALM;
                case 40:
                    return UNKNOWN_PRINT;
            }
            return UNKNOWN_PRINT;
        }

        /**
         * Cycles RIGHT_THUMB through LEFT_LITTLE and wraps back to RIGHT_THUMB. UNKNOWN_FINGER
         * and the palm and print positions map to themselves.
         */
        public FingerPosition next() {
            // Palm and print values exceed LEFT_LITTLE's 10, so they return themselves. Example:
            // LEFT_RING (9) becomes values()[10], which is LEFT_LITTLE.
            if (this == UNKNOWN_FINGER || toInteger() > LEFT_LITTLE.toInteger()) {
                return this;
            }
            if (this == LEFT_LITTLE) {
                return RIGHT_THUMB;
            }
            // finger values equal their ordinals
            return values()[toInteger() + 1];
        }

        public int toInteger() {
            return value;
        }

        /**
         * Linear search by numeric value. For example 23 gives LEFT_FULL_PALM, and a value with no
         * constant, such as 22, gives null.
         */
        public static FingerPosition toFingerprintPosition(int value) {
            for (FingerPosition position : values()) {
                if (position.toInteger() == value) {
                    return position;
                }
            }
            return null;
        }
    }

    /**
     * The constants carry no explicit numbers, so ordinal() is their only numeric identity:
     * RESERVED 0, ICS 1, ANSI 2, ISO 3, ANSI_PLUS 4, ISO_PLUS 5.
     */
    public enum TemplateFormat {
        /**
         * reserved
         */
        RESERVED,
        /**
         * ICS template format
         */
        ICS,
        /**
         * ANSI template format
         */
        ANSI,
        /**
         * ISO template
         */
        ISO,
        /**
         * ANSI+ template format
         */
        ANSI_PLUS,
        /**
         * ISO+ template format
         */
        ISO_PLUS
    }

    /**
     * Indicates which modality should take part in matching. "or" relation.
     */
    public enum MatchingModalities {
        /**
         * Values are bit flags combined with OR by the matching methods. ALL is -1, so every bit
         * is set; UNKNOWN is -2, every bit except the lowest.
         */
        FINGER(1),
        FACE(2),
        IRIS(8),
        UNKNOWN(-2),
        ALL(-1);
        private final int value;

        /**
         * Maps one exact value back to a constant. A combined mask such as 9 does not match any
         * case and gives UNKNOWN.
         */
        public static MatchingModalities toMatchingModality(int value) {
            switch (value) {
                case -2:
                    return UNKNOWN;
                case 1:
                    return FINGER;
                case 2:
                    return FACE;
                case 8:
                    return IRIS;
                case -1:
                    return ALL;
            }
            return UNKNOWN;
        }

        MatchingModalities(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Java copy of a native intermediate-match result. Only the first matchCount entries of the
     * native array are converted, even if more were allocated.
     */
    public static class MatchWithIntermediates {
        MatchWithIntermediates(int score, IDKitLib.IEngine_IntermediateMatch[] matches, int matchCount,
                               IDKitLib.IEngine_ModalityScores modalityScores) {
            this.score = score;
            this.modalityScores = new ModalityScores(modalityScores);

            // Sized from matchCount, so an engine reporting 0 matches gives an empty array, while
            // the struct array still has at least one slot.
            this.matches = new IntermediateMatch[matchCount];
            for (int i = 0; i < matchCount; i++) {
                this.matches[i] = new IntermediateMatch(matches[i]);
            }

        }

        public int score;
        public ModalityScores modalityScores;
        public IntermediateMatch[] matches;
    }

    /**
     * Copies the three per-modality scores out of the native structure, so the result does not
     * depend on native memory after construction.
     */
    public static class ModalityScores {
        ModalityScores(IDKitLib.IEngine_ModalityScores m) {
            this.fingerprintScore = m.fingerprintScore;
            this.faceScore = m.faceScore;
            this.irisScore = m.irisScore;
        }

        public int fingerprintScore;
        public int faceScore;
        public int irisScore;
    }

    /**
     * The modality number is turned into a Modality, and unknown codes become UNKNOWN. The index
     * and position fields are copied as raw ints.
     */
    public static class IntermediateMatch {
        IntermediateMatch(IDKitLib.IEngine_IntermediateMatch m) {
            this.score = m.score;
            this.modality = Modality.toModality(m.modality);
            this.probeIndex = m.probeIndex;
            this.probePosition = m.probePosition;
            this.galleryIndex = m.galleryIndex;
            this.galleryPosition = m.galleryPosition;
        }

        public int score;
        public Modality modality;
        public int probeIndex;
        public int probePosition;
        public int galleryIndex;
        public int galleryPosition;
    }

    /**
     * Extends MatchResult with minutia associations. The association arrays hold associationCount
     * entries each, and the parent's best-index and matching-count slots are -1.
     */
    public static class MatchResultEx extends MatchResult {
        MatchResultEx(int score, int translationX, int translationY, byte rotation, int assocCount,
                      int[] assocProbe, int[] assocGallery, int[] assocQuality) {
            super(score, -1, -1, translationX, translationY, rotation);
            this.associationCount = assocCount;
            this.assocProbeMinutiae = assocProbe;
            this.assocGalleryMinutiae = assocGallery;
            this.assocQuality = assocQuality;
        }

        public int associationCount;
        public int[] assocProbeMinutiae;
        public int[] assocGalleryMinutiae;
        public int[] assocQuality;
    }

    /**
     * Shared result type. The three-argument constructor leaves translation and rotation at 0, and
     * unused index or count slots are set to -1 by the callers.
     */
    public static class MatchResult {
        MatchResult(int score, int bestFingerprintIndex, int matchingFingerprintsCount) {
            this(score, bestFingerprintIndex, matchingFingerprintsCount, 0, 0, (byte) 0);
        }

        MatchResult(int score, int bestFingerprintIndex, int matchingFingerprintsCount, int translationX,
                    int translationY, byte rotation) {
            this.score = score;
            this.bestIndex = bestFingerprintIndex;
            this.matchingFingersCount = matchingFingerprintsCount;

            this.dx = translationX;
            this.dy = translationY;
            this.dAngle = rotation;
        }

        public int score;
        public int bestIndex;
        public int matchingFingersCount;

        public int dx;
        public int dy;
        public byte dAngle;
    }

    /**
     * One ranked candidate from a find method. score and totalMatches come from the two halves of
     * the packed native score, and bestIndex is -1 for user-level searches.
     */
    public static class SearchResult {
        public int score;
        public int totalMatches;
        public int userID;
        public int bestIndex;
    }

    /**
     * Parameters set and read through the static methods, without selecting a connection. The
     * numbers are the native parameter ids.
     */
    public enum GlobalParameter {

        CFG_LOG_LEVEL(8),
        CFG_MAX_IENGINE_THREAD_COUNT(25),
        CFG_TRACING_ENABLED(27),
        CFG_IFACE_MODELS_PATH(30),
        CFG_IFACE_ONNXRT_INTER_THREADS(34),
        CFG_IFACE_ONNXRT_INTRA_THREADS(35);

        private final int value;

        GlobalParameter(int parameter) {
            this.value = parameter;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Parameters handled through the instance methods, which select this connection first. The
     * numbers are native parameter ids and are not consecutive.
     */
    public enum InstanceParameter {

        CFG_BEST_CANDIDATES_COUNT(0),
        CFG_SIMILARITY_THRESHOLD(1),
        CFG_RESOLUTION_DPI(3),
        CFG_MAX_ROTATION(4),
        CFG_STORE_IMAGES(5),
        CFG_IDENTIFICATION_SPEED(6),
        CFG_MAX_TEMPLATE_SIZE(10),
        CFG_JPEG2K_COMPRESSION_RATIO(11),
        CFG_WSQ_BITRATE(12),
        CFG_DB_IMAGE_FORMAT(13),
        CFG_LOAD_IMAGES(14),
        CFG_EXTRACT_CRITICAL_POINTS(17),
        CFG_EXTRACTOR_ALGORITHM(18),
        CFG_IFACE_DETECT_FORCED(19),
        CFG_IFACE_IGNORE_MULTIPLE_FACES(23),
        CFG_IFACE_DETECTION_MODE(24),
        CFG_IFACE_EXTRACTION_MODE(26),
        CFG_IFACE_DETECTION_THRESHOLD(28),
        CFG_IFACE_IRIS_DETECTION_THRESHOLD(29),
        CFG_EXTRACT_MULTISCALE(31);

        private final int value;

        InstanceParameter(int parameter) {
            this.value = parameter;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * The holder builds the default instance, which has no connection of its own, once and on
     * first use. The checked exception declared by the private constructor is turned into a
     * RuntimeException, because a static initializer cannot throw checked exceptions.
     */
    protected static class IDKitHolder {
        private static final IDKit IDKIT;

        static {
            try {
                // default instance without a connection of its own
                IDKIT = new IDKit(true);
            } catch (IDKitException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * JNA builds a proxy for this interface. Each method name is looked up as an exported symbol
     * of the same name, and int returns are result codes that checkError compares with
     * IENGINE_E_NOERROR.
     */
    protected interface IDKitLib extends Library {

        /**
         * Length of an encrypting key.
         */
        public final static int CRYPT_KEY_LENGTH = 32;

        /*
         * Result codes of functions
         */

        public final static int IENGINE_E_NOERROR = 0;

        /**
         * Engine result codes fall in the 1100s for general, image, user and license errors. The
         * two-call size queries rely on a zero result code before the second call.
         */
        public final static int IENGINE_E_BADPARAM = 1101;            // One of the parameters is invalid
        public final static int IENGINE_E_NOFINGERPRINT = 1102;
        public final static int IENGINE_E_DBOPEN = 1111;            // Local database could not be opened
        public final static int IENGINE_E_DBFAILED = 1112;            // Local database failed
        public final static int IENGINE_E_DBACCESSDENIED = 1113;            // Access denied to local database
        public final static int IENGINE_E_BLANKIMAGE = 1114;            // The image is blank
        public final static int IENGINE_E_BADIMAGE = 1115;            // Bad image data
        public final static int IENGINE_E_INIT = 1116;            // Initialization failed
        public final static int IENGINE_E_FILE = 1117;            // Generic file error
        public final static int IENGINE_E_BADUSER = 1118;            // Bad user object
        public final static int IENGINE_E_BADINDEX = 1119;            // Invalid index
        public final static int IENGINE_E_MEMORY = 1120;            // Memory allocation has failed
        public final static int IENGINE_E_NULLPARAM = 1121;            // One of the parameters is a null pointer
        public final static int IENGINE_E_OTHER = 1122;            // Some unspecified error
        public final static int IENGINE_E_NOIMAGE = 1123;
        public final static int IENGINE_E_INTERNAL = 1124;            // Internal error
        public final static int IENGINE_E_NONEXISTINGID = 1125;
        public final static int IENGINE_E_DUPLICATEID = 1126;
        public final static int IENGINE_E_BADUSERID = 1127;
        public final static int IENGINE_E_DBFULL = 1128;            // Database limit was reached
        public final static int IENGINE_E_BADLICENSE = 1129;            // Invalid IDKit license was detected
        public final static int IENGINE_E_EXPIREDLICENSE = 1130;            // Your IDKit license has expired
        public final static int IENGINE_E_MISSINGDLL = 1131;            // Missing DLL
        public final static int IENGINE_E_BADFORMAT = 1132;            // Image format not supported
        public final static int IENGINE_E_BADVALUE = 1133;
        public final static int IENGINE_E_BADTEMPLATE = 1135;            // Bad internal template format
        public final static int IENGINE_E_QUERYSYNTAX = 1136;            // Unknown or invalid query
        public final static int IENGINE_E_INCOMPATIBLE_TEMPLATE = 1137;
        public final static int IENGINE_E_BADCRYPTKEY = 1140;            // Invalid crypt key
        public final static int IENGINE_E_SSL = 1141;            // SSL Error
        public final static int IENGINE_E_USERFULL = 1142;
        public final static int IENGINE_E_DBMISSINGTABLE = 1143;            // Missing database table
        public final static int IENGINE_E_DBBADVERSION = 1144;            // Incorrect database version
        public final static int IENGINE_E_INTDBFULL = 1145;            // Database internal limits were reached
        public final static int IENGINE_E_SMALLIMAGE = 1146;            // Image too small
        public final static int IENGINE_E_BIGIMAGE = 1147;            // Image too big
        public final static int IENGINE_E_BADDPI = 1148;            // Bad or unknown image resolution
        public final static int IENGINE_E_TOOMANYFACES = 1149;
        public final static int IENGINE_E_NOTIMPLEMENTED = 1150;            // Not implemented yet
        public final static int IENGINE_E_BADMASK = 1151;            // Invalid mask image
        public final static int IENGINE_E_NOTEMPLATES = 1160;
        public final static int IENGINE_E_NOFACES = 1161;
        public final static int IENGINE_E_NOIRIS = 1163;
        public final static int IENGINE_E_SOME_TEMLATE_DATA_MISSING = 1164;
        /**
         * Codes in the 1200s cover connection strings, connection state, JSON and tracing. The
         * 1300s that follow cover plugins.
         */
        public final static int IENGINE_E_CONSTR = 1202;            // Bad connection string format
        public final static int IENGINE_E_CONTYPE = 1203;            // Unknown connection string type
        public final static int IENGINE_E_NOTCONNECTED = 1204;            // Operation requires connection
        public final static int IENGINE_E_NOTSUPPORTED = 1211;
        public final static int IENGINE_E_BADJSON = 1215;            // Invalid JSON
        public final static int IENGINE_E_BADSPANCTX = 1216;
        public final static int IENGINE_E_TRACINGNOTCONFIGURED = 1217;
        /**
         * Plugin loading and identity errors.
         */
        public final static int IENGINE_E_PLUGIN_CANNOT_LOAD = 1300;
        public final static int IENGINE_E_PLUGIN_UNKNOWN = 1301;
        public final static int IENGINE_E_PLUGIN_NOT_FOUND = 1302;
        public final static int IENGINE_E_PLUGIN_DUPLICATEID = 1303;
        public final static int IENGINE_E_PLUGIN_UID_INCONSISTENCY = 1304;

        // --------------------------------------------------------------------------------------------
        // Error codes returned from iLicense
        public final static int ILICENSE_NOT_PRESENT = 50000; // License file not present on hard drive
        /**
         * Codes from 50000 upward come from the licensing layer and pass through checkError like
         * engine codes.
         */
        public final static int ILICENSE_NOT_VALID = 50001; // License is not valid or can't be verified or cannot read token
        public final static int ILICENSE_EXPIRED = 50002; // License has expired
        public final static int ILICENSE_INVALID_HWID = 50003; // License file not valid for this computer
        public final static int ILICENSE_INVALID_PRODUCT = 50004; // License does not include the requested product
        public final static int ILICENSE_INVALID_HEADER = 50005; // Invalid license header
        public final static int ILICENSE_INVALID_SIGNATURE = 50006; // Invalid license signature
        public final static int ILICENSE_LICENSE_FILE_EXISTS = 50007; // License file exists at filesystem
        public final static int ILICENSE_NOT_DEFINED = 50008;
        public final static int ILICENSE_NOT_LOADED = 50009; // License not loaded
        public final static int ILICENSE_INVALID_PARAM = 50010; // Invalid parameter passed to function
        public final static int ILICENSE_MEMORY_ERROR = 50011; // Memory or resource error
        public final static int ILICENSE_CANT_INSTALL = 50012; // Can't install the new license file
        public final static int ILICENSE_OPEN_ERROR = 50013; // Can't open the license file
        public final static int ILICENSE_INVALID_LENGTH = 50014; // License file has invalid length
        public final static int ILICENSE_CORRUPTED_HWID = 50015; // Hardware ID in license file is corrupted
        public final static int ILICENSE_NOINFO = 50016; // Cannot get the license information
        public final static int ILICENSE_FILE_OPEN_ERROR = 50017; // Cannot open license file.
        public final static int ILICENSE_FILE_READ_ERROR = 50018; // Cannot read license file.
        public final static int ILICENSE_TOKEN_API_ERROR = 50020; // Cannot initialize the token API
        public final static int ILICENSE_TOKEN_DECRYPT_ERROR = 50021; // Decrypt of license contents in token failed.
        public final static int ILICENSE_TOKEN_INVALID_CHKSUM = 50022; // Token file has invalid checksum.
        public final static int ILICENSE_TOKEN_READ_ERROR = 50023; // Cannot read data from token device.
        public final static int ILICENSE_TOKEN_SRN_READ_ERROR = 50024; // Cannot read serial number from token device.
        public final static int ILICENSE_NO_TOKEN = 50025; // token cannot be found nor license file
        public final static int ILICENSE_NOT_PRESENT_AND_NO_TOKEN = 50026; // the token file is not found and no token can be detected
        public final static int ILICENSE_CANNOT_READ_HWID = 50053; // Cannot read hardware ID from system
        public final static int ILICENSE_PERMISSION_DENIED = 50054; // insufficient permissions
        public final static int ILICENSE_NIC_NOT_PRESENT = 50057; // no network card detected
        public final static int ILICENSE_IDK_OPEN_ERROR = 50050; // IDK file cannot be opened
        public final static int ILICENSE_IDK_READ_ERROR = 50051; // IDK file cannot be read
        public final static int ILICENSE_IDK_WRITE_ERROR = 50052; // IDK file cannot be written
        public final static int ILICENSE_AMAZON_INSTANCEID_ERROR = 50055; // Problem with getting AWS instance ID
        public final static int ILICENSE_3RD_PARTY_ERROR = 50056; // error catch-all for third party libraries

        // error catch-all for Futronic modality
        public final static int ILICENSE_FUTRONIC_SCANNER_IDS = 50030;

        // error catch-all for DigitalPersona modality
        public final static int ILICENSE_DP_SCANNER_IDS = 50040;
        // -----------------------------------------------------------------------------------------------------

        /*
         * iEngine functions
         */

        /**
         * Initialize a connection to some local or remote database.
         *
         * @return Pointer A connection object if there was no error or NULL otherwise.
         */
        public Pointer IEngine_InitConnection();

        /**
         * Selects the connection for the current thread.
         *
         * @param connection the connection to be selected
         */
        public int IEngine_SelectConnection(Pointer connection);

        /**
         * @param connection the connection to be closed
         */
        public int IEngine_CloseConnection(Pointer connection);

        /**
         * Takes a Java String; JNA converts it to a native string for the call.
         */
        public int IEngine_Connect(String connectionString);

        /**
         * Initialize module with a prepared license.
         */
        public int IEngine_InitWithLicense(byte[] data, int dataLength);

        /**
         * The new record id is written into the IntByReference.
         */
        public int IEngine_RegisterUser(Pointer user, IntByReference id);

        public int IEngine_ClearDatabase();

        public int IEngine_InitModule();

        /**
         * Declared void, so the Java side cannot detect a failure.
         */
        public void IEngine_TerminateModule();

        /**
         * Check license status
         */
        public int IEngine_CheckLicense();

        public int IEngine_SetLogFile(String path);

        /**
         * JNA converts the returned native string into a Java String.
         */
        public String IEngine_GetProductString();

        /**
         * Receives the serialized span context and its length. The setter class passes a null
         * array with length 0 when there is no context.
         */
        public int IEngine_SetTracingSpanContextJson(byte[] spanContext, int length);

        /**
         * The fingerprint-adding functions take a native user pointer, a finger position code and
         * either encoded bytes with a size, a file name, or raw pixels with width and height.
         */
        public int IEngine_AddFingerprint(Pointer user, int position, byte[] fingerprintImage,
                                          int fingerprintSize);

        public int IEngine_AddFingerprintEx(Pointer user, int position, byte[] fingerprintImage,
                                            int fingerprintSize);

        public int IEngine_AddFingerprintFromFile(Pointer user, int position, String filename);

        /**
         * The copy mode is passed as a single native byte.
         */
        public int IEngine_AddFingerprintFromUser(Pointer user, Pointer sourceUser, int fingerprintIndex,
                                                  byte copyMode);

        public int IEngine_AddFingerprintRAW(Pointer user, int position, byte[] rawImage, int width,
                                             int height);

        public int IEngine_AddFingerprintRAWWithMinutiaePoints(Pointer user, int position, byte[] rawImage,
                                                               int width, int height, byte[] mask,
                                                               IENGINE_MINUTIAE[] minutiae, int minutiaeCount);

        public int IEngine_AddFingerprintWithMinutiaePoints(Pointer user, int position, byte[] fingerprintImage,
                                                            int fingerprintSize, byte[] mask,
                                                            IENGINE_MINUTIAE[] minutiae, int minutiaeCount);

        public int IEngine_AddMultiScaleFingerprint(Pointer user, int position, byte[] rawImage, int width,
                                                    int height, int param5, int param6, int param7);

        public int IEngine_AttachFingerprintImage(Pointer user, int fingerprintIndex, byte[] fingerprintImage);

        public int IEngine_SetFingerprint(Pointer user, int fingerprintIndex, int position,
                                          byte[] fingerprintImage, int fingerprintSize);

        public int IEngine_SetFingerprintEx(Pointer user, int fingerprintIndex, int position,
                                            byte[] fingerprintImage, int fingerprintSize);

        public int IEngine_SetFingerprintFromFile(Pointer user, int fingerprintIndex, int position, String filename);

        public int IEngine_SetFingerprintFromUser(Pointer user, int fingerprintIndex, Pointer sourceUser,
                                                  int sourceFingerprintIndex, byte copyMode);

        public int IEngine_SetFingerprintRAW(Pointer user, int fingerprintIndex, int position, byte[] rawImage,
                                             int width, int height);

        public int IEngine_SetFingerprintRAWWithMinutiaePoints(Pointer user, int fingerprintIndex, int position,
                                                               byte[] rawImage, int width, int height, byte[] mask,
                                                               IENGINE_MINUTIAE[] minutiae, int minutiaeCount);

        public int IEngine_SetFingerprintWithMinutiaePoints(Pointer user, int fingerprintIndex, int position,
                                                            byte[] fingerprintImage, int fingerprintSize, byte[] mask,
                                                            IENGINE_MINUTIAE[] minutiae, int minutiaeCount);

        /**
         * Follows the buffer-and-size convention: a byte array to fill and an IntByReference
         * carrying the size.
         */
        public int IEngine_GetFingerprintImage(Pointer user, int fingerprintIndex, int formatType,
                                               byte[] buffer, IntByReference bufferSize);

        public int IEngine_GetMinutiaeImage(Pointer user, int fingerprintIndex, int formatType,
                                            byte[] buffer, IntByReference bufferSize);

        public int IEngine_GetFingerPosition(Pointer user, int fingerprintIndex,
                                             IntByReference position);

        public int IEngine_GetMinutiaePoints(Pointer user, int fingerprintIndex,
                                             IntByReference minutiaeCount, IENGINE_MINUTIAE[] minutiae);

        public int IEngine_GetDeltasAndCores(Pointer user, int fingerprintIndex,
                                             IntByReference criticalPointsCount, IENGINE_CRITICAL_POINT[] deltasAndCoreCriticalPoints);

        /**
         * Older form without a method argument; getHardwareId uses the ByMethod version below.
         */
        public int IEngine_GetHardwareId(byte[] buff, IntByReference buffSize);

        public int IEngine_GetHardwareIdByMethod(int hardwareIdMethod,
                                                 byte[] buff, IntByReference buffSize);

        public int IEngine_GetFingerprintCount(Pointer user, IntByReference fingerprintCount);

        public int IEngine_GetFingerprintPresence(byte[] fingerprintImg, int dataLength,
                                                  IntByReference presence);

        public int IEngine_GetFingerprintClass(byte[] fingerprintImg, int dataLength,
                                               IntByReference fingerprintClass);

        /**
         * Returns the text for any result code, success included.
         */
        public String IEngine_GetErrorMsg(int errorNumber);

        public int IEngine_RemoveUser(int id);

        public int IEngine_UserExists(int id, IntByReference exists);


        /**
         * The output size is an in-out reference. convertImage uses it either for a size query or
         * to pass a fixed limit in.
         */
        public int IEngine_ConvertImage(byte[] image, int imageSize, int format,
                                        byte[] convertedImage, IntByReference outImageSize);

        public int IEngine_ConvertImageToRaw(byte[] formattedImage, int formattedImageSize,
                                             byte[] rawImage, IntByReference recordWidth, IntByReference recordHeight);

        public int IEngine_ConvertRawToImage(byte[] rawImage, int width, int height, int format,
                                             byte[] convertedImage, IntByReference size);

        public int IEngine_ConvertBmp2RawImageEx(byte[] bmpImage, int size,
                                                 byte[] rawGrayscaleimage, IntByReference outWidth, IntByReference outHeight);

        public int IEngine_RescaleImage(byte[] rawImage, int width, int height, int dpi, byte[] rescaledImage,
                                        IntByReference outWidth, IntByReference outHeight);

        public int IEngine_ClearUser(Pointer userC);

        public int IEngine_CopyUser(Pointer destination, Pointer source, byte copyMode);

        public int IEngine_RemoveFingerprint(Pointer user, int fingerprintIndex);

        public int IEngine_RemoveFace(Pointer user, int faceIndex);

        public int IEngine_RemoveIris(Pointer user, int irisIndex);

        public int IEngine_GetUser(Pointer user, int id);

        public int IEngine_UpdateUser(Pointer user, final int id);

        public int IEngine_MatchFingerprints(Pointer userA, int fingerprintIndexA, Pointer userB,
                                             int fingerprintIndexB, IntByReference score);

        /**
         * The three association arrays may be null for a count-only call; matchFingerprintsEx does
         * that first and then passes arrays of the reported length.
         */
        public int IEngine_MatchFingerprintsEx(Pointer userA, int fingerprintIndexA, Pointer userB,
                                               int fingerprintIndexB, IntByReference score, IntByReference deltaX, IntByReference deltaY,
                                               ByteByReference deltaAngle, IntByReference associationCount,
                                               char[] associationV2Probe, char[] associationV2Gallery, byte[] associationV2Quality);


        public int IEngine_MatchFaces(Pointer userA, int faceIndexA, Pointer userB,
                                      int faceIndexB, IntByReference score);


        public int IEngine_MatchIrises(Pointer userA, int irisIndexA, Pointer userB,
                                       int irisIndexB, IntByReference score);

        /**
         * Integer parameters share one native setter and getter for global and instance ids; the
         * string forms serve the string-valued ones.
         */
        public int IEngine_SetParameter(int parameter, int value);

        public int IEngine_SetStringParameter(int parameter, String value);


        public int IEngine_GetParameter(int parameter, IntByReference value);


        /**
         * With a null buffer the size reference receives the required length; with a buffer it is
         * filled.
         */
        public int IEngine_GetStringParameter(int parameter, byte[] val, IntByReference bufferSize);


        public int IEngine_MatchFingerprints_transformation(Pointer userA, int fingerprintIndexA,
                                                            Pointer userB, int	fingerprintIndexB, IntByReference score,
                                                            IntByReference DeltaX, IntByReference DeltaY, ByteByReference DeltaAngle);


        /**
         * Native layout of one intermediate match, used as an array element through toArray.
         */
        public static class IEngine_IntermediateMatch extends Structure {

            public int score;
            public int modality;
            public int probeIndex;
            public int probePosition;
            public int galleryIndex;
            public int galleryPosition;

            @Override
            protected List<String> getFieldOrder() {
                // JNA lays the native struct out in this order, so modality comes before score in
                // memory even though score is declared first in Java.
                return Arrays.asList("modality", "score", "probeIndex", "probePosition", "galleryIndex", "galleryPosition");
            }

            /**
             * The marker interface makes JNA pass a pointer to the structure.
             */
            public static class ByReference extends IEngine_IntermediateMatch
                    implements Structure.ByReference {
            }

        }

        /**
         * Three native int scores copied out by ModalityScores. The field order matches the
         * declaration order.
         */
        public static class IEngine_ModalityScores extends Structure {
            public int fingerprintScore;
            public int faceScore;
            public int irisScore;

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("fingerprintScore", "faceScore", "irisScore");
            }

            public static class ByReference extends IEngine_ModalityScores implements Structure.ByReference {
            }

        }


        /**
         * matches points to the first element of a caller-sized array, and matchCount is both its
         * capacity and the written count.
         */
        public int IEngine_MatchUsersWithIntermediates(Pointer user1, Pointer user2, IntByReference score,
                                                       IEngine_IntermediateMatch.ByReference matches, IntByReference matchCount, IEngine_ModalityScores.ByReference modalityScores);

        public int IEngine_MatchFingerprint(Pointer user, int fingerprintIndex, int galleryUserId,
                                            IntByReference bestFingerprintIndex, IntByReference score);

        public int IEngine_MatchFace(Pointer user, int faceIndex, int galleryUserId, IntByReference bestFaceIndex, IntByReference score);


        public int IEngine_MatchIris(Pointer user, int irisIndex, int galleryUserId, IntByReference bestIrisIndex, IntByReference score);


        public int IEngine_MatchUser(Pointer userA, int userBId, IntByReference score,
                                     IntByReference matchingFingerCount);


        public int IEngine_MatchUsers(Pointer userA, Pointer userB, IntByReference score,
                                      IntByReference matchingFingerCount);

        public int IEngine_MatchUsersModalities(Pointer user, Pointer user2, int modalities, IntByReference score);

        public int IEngine_MatchUsersModalitiesWithIntermediates(Pointer user, Pointer user2, int modalities, IntByReference score, IEngine_IntermediateMatch.ByReference matches, IntByReference matchCount, IEngine_ModalityScores.ByReference modalityScores);

        /**
         * The find functions fill caller-allocated id and score arrays. Their length comes from
         * the best-candidates parameter, not from an explicit argument.
         */
        public int IEngine_FindUser(Pointer userA, int[] candidateUserIDs,
                                    int[] candidateUserScore);

        public int IEngine_FindFingerprint(Pointer user, int fingerprintIndex, int[] candidateIds,
                                           int[] candidateFingerprintIndices, int[] candidateScores);


        public int IEngine_FindUserByQuery(Pointer userA, String filterQuery,
                                           int[] candidateIds, int[] candidateScores);

        public int IEngine_FindFingerprintByQuery(Pointer userA, int fingerprintIndex, String filterQuery,
                                                  int[] candidateIds, int[] candidateFingerprintIndices, int[] candidateScores);


        /**
         * Here the candidates are native user pointers with an explicit count, instead of stored
         * ids.
         */
        public int IEngine_FindUserInMemory(Pointer userA, int candidatesCount,
                                            Pointer[] candidatesInMemory, int[] candidateIds, int[] candidateScores);

        public int IEngine_FindFingerprintInMemory(Pointer user,
                                                   int fingerprintIndex,
                                                   int candidatesCount,
                                                   Pointer[] candidatesInMemory,
                                                   int[] candidateIds,
                                                   int[] candidateFingerprintIndices,
                                                   int[] candidateScores);


        /**
         * The count refers to the candidate list; the best-candidate output arrays are sized by
         * the caller.
         */
        public int IEngine_FindUserInSelection(Pointer userA, int candidatesCount,
                                               final int[] candidateUserIDs, final int[] bestCandidateUserIDs, final int[] candidateScores);

        public int IEngine_FindFingerprintInSelection(Pointer user,
                                                      int fingerprintIndex, int candidatesCount, final int[] candidateUserIDs,
                                                      int[] candidateIds, int[] candidateFingerprintIndices, int[] candidateScores);

        /**
         * Initialize a collection.
         *
         * @return a pointer to the new object
         */
        public Pointer IEngine_InitCollection();

        /**
         * Get count of user IDs in a collection.
         *
         * @param collection     pointer to a populated collection
         * @param collectionSize number of user records in the populated collection
         * @return an error code
         */
        public int IEngine_GetCollectionSize(Pointer collection, IntByReference collectionSize);

        /**
         * The caller gives the id buffer's length explicitly.
         */
        public int IEngine_GetCollectionIDs(Pointer collection, int[] userIds,
                                            int userIdsBufferLength);

        /**
         * Get all user IDs satisfying the specified query.
         *
         * @param collection  the user container gathering the user IDs together
         * @param filterQuery text representation of the filter query
         * @return an error code
         */
        public int IEngine_GetUserIDsByQuery(Pointer collection, String filterQuery);

        /**
         * Get all user IDs.
         *
         * @param collection the user container gathering the user IDs together
         * @return an error code
         */
        public int IEngine_GetAllUserIDs(Pointer collection);

        /**
         * Initialize a user record.
         *
         * @return pointer to the newly allocated structure
         */
        public Pointer IEngine_InitUser();

        /**
         * Registers the user under a caller-chosen record id.
         */
        public int IEngine_RegisterUserAs(Pointer userC, int recordID);

        /**
         * Used two ways: with a challenge buffer and size for the challenge, or with a response
         * and its length.
         */
        public int IEngine_InitWithChallenge(byte[] challenge, IntByReference challengeLen,
                                             byte[] response, int responseLen);

        public int IEngine_GetLicenseValue(String key, byte[] buffer, IntByReference size);

        /**
         * Any buffer or reference may be null. getLicenseInformation passes null buffers on the
         * first call and null numeric references on the second.
         */
        public int IEngine_GetLicenseInformation(byte[] hwIdBuffer, IntByReference hwIdSize,
                                                 byte[] clientIdBuffer, IntByReference clientIdSize, IntByReference userLimit,
                                                 IntByReference clientLimit, IntByReference endYear, IntByReference endMonth,
                                                 IntByReference endDay, byte[] licFileName);

        public int IEngine_GetFingerprintQuality(Pointer userC, int fingerprintIndex,
                                                 IntByReference quality);

        public int IEngine_GetFingerprintResizeRatio(Pointer userC, int fingerprintIndex,
                                                     IntByReference resizeCounter);

        /**
         * Adds a custom data to a user.
         *
         * @param user input user object
         * @param data buffer that we want to add
         * @param size size of buffer
         * @return an error code
         */
        public int IEngine_SetCustomData(Pointer user, byte[] data, int size);

        /**
         * Gets custom data from a user.
         *
         * @param user input user object
         * @param data the requested buffer
         * @param size size of requested buffer
         * @return an error code
         */
        public int IEngine_GetCustomData(Pointer user, byte[] data, IntByReference size);

        /**
         * The existence flag is written separately from the result code, so a missing user can
         * still return success.
         */
        public int IEngine_GetUserIfExists(Pointer user, int userCID, IntByReference doesExist);

        /**
         * The free functions release native collection and user objects.
         */
        public int IEngine_FreeCollection(final Pointer collection);

        public int IEngine_FreeUser(final Pointer userC);

        public int IEngine_GetUserCount(IntByReference userCount);

        public int IEngine_GetMemoryUsage(IntByReference memoryUsage);

        public int IEngine_GetUserLimit(IntByReference userLimit);

        /**
         * The width and height references are in-out; the block mask buffer must be large enough
         * for the reported size.
         */
        public int IEngine_GetIntermediateImages(byte[] inputRawImage, int width, int height,
                                                 byte[] skeletonImage, byte[] filteredImage,
                                                 byte[] binarizedImage, IntByReference recordWidth, IntByReference recordHeight,
                                                 byte[] fingerprintBlockMask);

        public int IEngine_FingerprintImageExists(Pointer userC, int finger,
                                                  IntByReference exists);

        public int IEngine_SetFingerPosition(Pointer userC, int fingerprintIndex, int position);

        public int IEngine_SaveMinutiaeImage(Pointer userC, int fingerprintIndex, int format,
                                             String pathC);

        public int IEngine_SaveFingerprintImage(Pointer userC, int fingerprintIndex, int format,
                                                final String pathC);

        /**
         * Tag functions read and write named string and integer values on a user. Name and string
         * reads use the buffer-and-size convention.
         */
        public int IEngine_GetTagCount(Pointer user, IntByReference tagCount);

        public int IEngine_GetTagName(Pointer user, int index, byte[] tagName, IntByReference bufferSize);

        public int IEngine_HasTag(Pointer user, String tag, IntByReference hasTag);

        public int IEngine_ClearTag(Pointer user, String tag);

        public int IEngine_GetStringTag(Pointer user, String tag, byte[] tagValue, IntByReference bufferSize);

        public int IEngine_SetStringTag(Pointer user, String tag, String tagValue);

        public int IEngine_GetIntTag(Pointer user, String tag, IntByReference tagValue);

        public int IEngine_SetIntTag(Pointer user, String tag, int tagValue);

        /**
         * The face functions take encoded bytes, a file name or raw pixels, some with relative x
         * and y float coordinates.
         */
        public int IEngine_GetFaceTemplate(Pointer userC, int index, byte[] template,
                                           IntByReference templateSize);

        public int IEngine_AddFaceTemplate(Pointer userC, byte[] template, int templateSize);

        public int IEngine_SetFaceTemplate(Pointer userC, int faceIndex, byte[] template, int templateSize);

        public int IEngine_GetFaceQuality(Pointer userC, int faceIndex, IntByReference quality);

        public int IEngine_AddFaceRelative(Pointer userC, byte[] formattedImage,
                                           int formattedImageSize, float x, float y);

        public int IEngine_AddFace(Pointer userC, byte[] fileBuffer, int size, int faceIndex,
                                   int faceIrisImageType);

        public int IEngine_AddFaceFromFile(Pointer userC, String filename, int Position,
                                           int faceIrisImageType);

        public int IEngine_AddFaceFromFileRelative(Pointer userC, String filename, float x, float y);

        public int IEngine_AddFaceRAW(Pointer user, byte[] pixelData, int width, int height,
                                      int faceIndex, int irisFaceImageType);

        public int IEngine_AddFaceRAWRelative(Pointer user, byte[] pixelData, int width, int height,
                                              float x, float y);

        public int IEngine_SetFace(Pointer userC, int faceIndex, byte[] formattedImage,
                                   int formattedImageSize, int isoType, int preferedNumberOdMajotBlocks);

        public int IEngine_SetFaceRelative(Pointer userC, int faceIndex, byte[] formattedImage,
                                           int formattedImageSize, float x, float y);

        public int IEngine_SetFaceRAW(Pointer userC, int position, byte[] rawImage, int width,
                                      int height, int irisIndex, int FaceIrisImageType);

        public int IEngine_SetFaceRAWRelative(Pointer userC, int faceIndex,
                                              byte[] rawGrayscaleImage, int width, int height, float x, float y);

        public int IEngine_SetIrisPosition(Pointer userC, int irisIndex, int position);

        /**
         * The iris functions pass position, index, image type and iris position as ints, alongside
         * encoded or raw image data.
         */
        public int IEngine_SetIris(Pointer userC, int position, int irisIndex,
                                   int isoType, byte[] fileBuffer, int size, int irisPosition);

        public int IEngine_SetIrisRAW(Pointer userC, int position, int irisIndex, int isoType, byte[] rawImage,
                                      int width, int height, int irisPosition);

        public int IEngine_GetIrisCount(Pointer userC, IntByReference irisCount);

        public int IEngine_GetIrisPosition(Pointer userC, int irisIndex, IntByReference position);

        public int IEngine_GetIrisQuality(Pointer userC, int irisIndex, IntByReference quality);

        public int IEngine_GetIrisTemplate(Pointer userC, int irisIndex, byte[] irisTemplate, IntByReference templateSize);

        public int IEngine_AddIrisTemplate(Pointer userC, int position, byte[] formattedImage, int size);

        public int IEngine_SetIrisTemplate(Pointer userC, int position, int irisIndex, byte[] formattedImage, int size);

        /**
         * Export uses the buffer-and-size convention; import takes only the buffer, with no
         * explicit length.
         */
        public int IEngine_ExportUserTemplate(Pointer userC, int templateFormat, byte[] templateBuffer, IntByReference bufferSize);

        public int IEngine_ImportUserTemplate(Pointer userC, int templateFormat, byte[] templateBuffer);

        public int IEngine_AddIrisRAW(Pointer userC, int ID, int type, byte[] data, int width, int height, int iETC_IrisVersion);

        public int IEngine_AddIrisFromFile(Pointer userC, int ID, int type, String filePath, int iETC_IrisVersion);

        public int IEngine_AddIris(Pointer userC, int ID, int type, byte[] fileBuffer, int size, int iETC_IrisVersion);

        public int IEngine_GetFaceCount(Pointer user, IntByReference faceCount);

        /**
         * Serialization takes a copy mode byte and a buffer with an in-out size; deserialization
         * takes only the bytes.
         */
        public int IEngine_SerializeUser(Pointer user, byte copyMode,
                                         byte[] serializedData, IntByReference bufferSize);

        public int IEngine_DeserializeUser(Pointer user, byte[] serializedData);

        /**
         * Takes the key as a raw byte array with no length argument; setCryptKey ensures a
         * non-null key is 32 bytes.
         */
        public int IEngine_SetCryptKey(byte[] key);
    }
}
