/*
 * Matches ICS templates with the IDKit singleton. A pair match imports both byte arrays into
 * temporary Users and returns matchUsers' score. The 1:N path wraps each enrollee as a
 * RegisteredUser, splits them into batches of MAX_DATABASE_SIZE, and per batch registers them in
 * the shared IDKit database, searches it with the probe, maps each hit's userID back to its
 * enrollee and clears the database. Hits and scores from every batch go to Matches.fromUnordered.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher;

import com.bribetra.idkit.IDKit;
import com.bribetra.idkit.IDKitException;
import com.bribetra.idkit.User;
import com.melbevio.xpressentry.biometrics.fingerprint.Bribetra;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasTemplate;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.util.Conversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.stream.Stream;

public class BribetraIDKitMatcher extends BribetraMatcher {
  /**
   * Only Algorithm.ICS converts; the extractor's converter also accepts ANSI and ISO, but this
   * matcher throws UnsupportedAlgorithmException for them.
   */
  public static final ExtractorMatcherBase.AlgorithmConverter<IDKit.TemplateFormat>
                                            ALGORITHM_CONVERTER
    = algorithm -> {
      if (algorithm == Algorithm.ICS)
        return IDKit.TemplateFormat.ICS;
      else
        throw new UnsupportedAlgorithmException(algorithm);
    };

  /**
   * Batch size handed to Conversions.buffer, capping how many users sit in the IDKit database for
   * one findUser call.
   */
  private static final int MAX_DATABASE_SIZE   = 100 * 1000;

  public BribetraIDKitMatcher() throws Throwable {
    super(ALGORITHM_CONVERTER, Bribetra.IDKIT_INITIALIZER);
  }

  /**
   * Importing can fail with IDKitException, which ends the whole match call.
   */
  private static User newUser(IDKit.TemplateFormat format, byte[] data) throws IDKitException {
    User ret = new User(IDKit.getInstance());
    ret.importUserTemplate(format, data);
    return ret;
  }

  @Override
  protected int _match(IDKit.TemplateFormat format, int securityLevel, byte[] possiblyEnrolledFingerprint, byte[] enrollee) throws IDKitException {
    IDKit instance = IDKit.getInstance();
    User possiblyEnrolledFMD = newUser(format, possiblyEnrolledFingerprint);
    User enrolleeFMD = newUser(format, enrollee);
    // Both Users are imported with the same format, so the probe and the enrollee must be in the
    // converted format.
    return instance.matchUsers(possiblyEnrolledFMD, enrolleeFMD).score;
  }

  @Override
  protected <T extends HasTemplate> Matches<T> _matchesOneToN(
    IDKit.TemplateFormat format,
    int securityLevel,
    byte[] possiblyEnrolledFingerprint,
    Stream<T> enrollees,
    IntFunction<T[]> arrayGenerator
  ) throws IDKitException {
    IDKit IDKit = com.bribetra.idkit.IDKit.getInstance();
    User possiblyEnrolledFMD = newUser(
      format,
      possiblyEnrolledFingerprint
    );
    T[] enrolleesArray = enrollees.toArray(arrayGenerator);

    List<TAndScore<T>> enrolleesOrderedOneShot = new ArrayList<>();
    RegisteredUser<T>[] enrolledFmds = new RegisteredUser[enrolleesArray.length];
    {
      for (int i = -1; ++i < enrolledFmds.length;) {
        enrolledFmds[i] = new RegisteredUser<>(
          IDKit,
          format,
          enrolleesArray[i]
        );
      }
    }
    RegisteredUser<T>[][] buffers = Conversions.buffer(
      MAX_DATABASE_SIZE,
      RegisteredUser.class,
      RegisteredUser[].class,
      enrolledFmds
    );
    // Cleared before the first batch so no earlier registrations show up in this search, and again
    // after each batch so batches never mix.
    IDKit.clearDatabase();
    for (int bufferNum = -1; ++bufferNum < buffers.length;) {
      RegisteredUser<T>[] buffer = buffers[bufferNum];
      for (int memberNum = -1; ++memberNum < buffer.length;) {
        RegisteredUser<T> registeredUser = buffer[memberNum];
        // The ID returned by registerUser is the only link from a SearchResult back to its
        // enrollee.
        registeredUser.id = IDKit.registerUser(registeredUser);
      }
      IDKit.SearchResult[] results = IDKit.findUser(possiblyEnrolledFMD);
      for (IDKit.SearchResult result: results) {
        // userIDs are looked up in the current batch only; an ID with no wrapper there aborts the
        // search with an IDKitException.
        Optional<RegisteredUser<T>> registeredUserOptional = Arrays.stream(buffer)
                                                                   .filter(registeredUser -> registeredUser.id.intValue() == result.userID)
                                                                   .findFirst();
        if (!registeredUserOptional.isPresent())
          throw new IDKitException(new NoSuchElementException("bad database management"));
        else
          enrolleesOrderedOneShot.add(new TAndScore<>(registeredUserOptional.get().hasData, result.score));
      }

      IDKit.clearDatabase();
    }

    // Hits are collected across batches in arrival order; ordering them is left to fromUnordered.
    return Matches.fromUnordered(enrolleesOrderedOneShot.toArray(new TAndScore[0]));
  }

  /**
   * A User that remembers the enrollee it was built from, so a database hit leads back to the
   * caller's object.
   */
  private static final class RegisteredUser<T extends HasTemplate> extends User {
    private Integer id = null;
    public final T hasData;
    private RegisteredUser(com.bribetra.idkit.IDKit kit, IDKit.TemplateFormat format, T hasData) throws IDKitException {
      super(kit);
      this.hasData = hasData;
      // hasData is set before the import; a failed import throws IDKitException out of the
      // constructor and stops the 1:N call.
      importUserTemplate(format, hasData.cloneTemplate());
    }
  }

}
