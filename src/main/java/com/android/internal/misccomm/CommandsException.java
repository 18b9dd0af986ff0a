/*
 * Turns a numeric device or socket error code into an unchecked exception whose message is the
 * name of the matching Error constant.
 */
package com.android.internal.misccomm;

public class CommandsException extends RuntimeException
{
    private Error error;

    public static enum Error
    {
        INVALID_RESPONSE,
        GENERIC_FAILURE,
        DEV_NOT_OPEN,
        DEV_INVALID_THREAD,
        DEV_TIMEOUT,
        DEV_COMMAND_PENDING,
        DEV_INVALID_RESPONSE,
        SOCKET_NOT_AVAILABLE;
    }

    public CommandsException(Error err)
    {
        super(err.toString());
        error = err;
    }

    /**
     * Code 0 means success and returns null, so callers must check for null before throwing. Codes
     * 1 to 6 and 100 map to specific errors, and any other value, such as 7 or -1, becomes
     * INVALID_RESPONSE.
     */
    public static CommandsException fromErrno(int n)
    {
        switch(n) {
        case 0:
            return null;
        case 1:
            return new CommandsException(Error.GENERIC_FAILURE);
        case 2:
            return new CommandsException(Error.DEV_NOT_OPEN);
        case 3:
            return new CommandsException(Error.DEV_INVALID_THREAD);
        case 4:
            return new CommandsException(Error.DEV_TIMEOUT);
        case 5:
            return new CommandsException(Error.DEV_COMMAND_PENDING);
        case 6:
            return new CommandsException(Error.DEV_INVALID_RESPONSE);
        case 100:
            return new CommandsException(Error.SOCKET_NOT_AVAILABLE);
        default:
            return new CommandsException(Error.INVALID_RESPONSE);
        }
    }

    public Error getCommandError()
    {
        return error;
    }
}
