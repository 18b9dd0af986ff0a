/*
 * Verifies a probe against stored Norlezo templates one pair at a time, then ranks the matches by
 * the strictest device security level they still pass. Templates of the stored algorithm are first
 * verified at a floor level. The survivors are re-verified level by level up to 7. The device
 * handle is shared static state: level and template type are set on it before verifying, and it
 * keeps the last level set after the call returns.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher;

import com.norlezo.IBioMiniDevice;
import com.melbevio.xpressentry.biometrics.fingerprint.Biometrics;
import com.melbevio.xpressentry.biometrics.fingerprint.Norlezo;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasAlgorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasTemplate;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.MatcherBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.NorlezoReader;
import com.melbevio.xpressentry.util.Utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NorlezoMatcher extends MatcherBase<IBioMiniDevice.TemplateType> {
	private static void logD(Object message) {
		Utils.logD(NorlezoMatcher.class, message);
	}
	
	/**
	 * Larger scores come first; scores here are only 0 or 1, so the subtraction cannot overflow.
	 */
	private static final Comparator<? super Integer> SCORE_COMPARATOR = (a, b) -> b - a;
	
	public NorlezoMatcher(NorlezoReader norlezo) throws Throwable {
		super(Norlezo.ALGORITHM_CONVERTER, Norlezo.INITIALIZER, SCORE_COMPARATOR, norlezo);
	}
	
	@Override
	public <T extends HasAlgorithm & HasTemplate> T[] matches(Matcher.MatchType matchType, Algorithm stored, byte[] probe, Stream<T> templates, Class<T> templateClass) throws UnsupportedAlgorithmException, Throwable  {
		int securityLevel = Biometrics.getSecurityLevel();
		// Takes one below the configured level, clamped to 1..7: level 5 gives 4, level 0 gives 1
		// and level 10 gives 7.
		int minimumSecurityLevel = Math.max(1, Math.min(securityLevel - 1, 7));
		IBioMiniDevice.TemplateType t = asNative(stored);
		
		// Set the algorithm and set the basic security level
		Norlezo.iBioMiniDevice.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.SECURITY_LEVEL, minimumSecurityLevel));
		Norlezo.iBioMiniDevice.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.TEMPLATE_TYPE, t.value()));
		
		// A 1:N request is served by verifying each template in turn.
		if (matchType == Matcher.MatchType.ONE_TO_N) {
			logD("1:N Norlezo matching is currently unsupported; using 1:1...");
		}
		
		matchType = Matcher.MatchType.ONE_TO_ONE;
		
		// Only templates recorded with the same algorithm as stored are tried; the generic array
		// is built from templateClass.
		T[] templates2 = templates.filter(x -> x.getAlgorithm() == stored).toArray(length -> (T[]) Array.newInstance(templateClass, length));
		
		TAndScore<T>[] rawScores = Arrays.stream(templates2)
				.map(template -> new TAndScore<>(template, _match(t, securityLevel, template.cloneTemplate(), probe)))
				.toArray(TAndScore[]::new);
		
		// filterScores keeps verify results of 1, and every kept template starts at the floor
		// level. Because all kept scores are equal, the stable sequential sort leaves their order
		// unchanged.
		List<TAndSecurityLevel<T>> currentMatches = filterScores(securityLevel, Arrays.stream(rawScores))
				.sequential()
				.sorted(Comparator.comparing(x -> x.score, SCORE_COMPARATOR))
				.map(x -> x.t)
				.map(x -> new TAndSecurityLevel<>(x, minimumSecurityLevel))
				.collect(Collectors.toList());
		
		// now that we know that they at least match at the minimum level, find the highest security level to match them at
		for (int sl = minimumSecurityLevel + 1; sl <= 7; sl++) {
			Norlezo.iBioMiniDevice.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.SECURITY_LEVEL, sl));
			
			int lastSL = sl - 1;
			// Only templates that passed the previous level are retried, so a template that fails
			// once stops climbing.
			TAndSecurityLevel<T>[] matchCandidates = currentMatches.stream()
					.filter(x -> x.securityLevel == lastSL)
					.<TAndSecurityLevel<T>>toArray(TAndSecurityLevel[]::new);
			
			if (matchCandidates.length == 0) { break; }
			
			int currentSL = sl;
			Stream<TAndSecurityLevel<T>> matchesAtLevel = filterScores(sl, Arrays.stream(matchCandidates).map(x -> new TAndScore<>(x, _match(t, currentSL, probe, x.t.cloneTemplate()))))
					.map(x -> x.t);
			
			// The stream is lazy, so verification runs here; incrementing the shared holder
			// objects updates the entries in currentMatches.
			matchesAtLevel.forEach(m -> m.securityLevel++);
		}
		
		// Highest level first: a template that passed up to 6 comes before one that stopped at the
		// floor.
		return currentMatches.stream()
				.sorted((a, b) -> b.securityLevel - a.securityLevel)
				.map(x -> x.t)
				.toArray(length -> (T[]) Array.newInstance(templateClass, length));
	}
	
	@Override
	protected int _match(IBioMiniDevice.TemplateType templateType, int securityLevel, byte[] stored, byte[] probe) {
		// Ignores the type and level arguments and relies on the parameters already set on the
		// device; returns 1 for a match and 0 otherwise.
		return Norlezo.iBioMiniDevice.verify(stored, probe) ? 1 : 0;
	}
	
	@Override
	protected <T extends HasTemplate> Matches<T> _matchesOneToN(IBioMiniDevice.TemplateType templateType, int securityLevel, byte[] probe, Stream<T> templates, IntFunction<T[]> intFunction) {
		throw new RuntimeException("stub");
	}
	
	@Override
	protected <T> Stream<TAndScore<T>> filterScores(int securityLevel, Stream<TAndScore<T>> scores) {
		return scores.filter(s -> s.score == 1);
	}
	
	/**
	 * Mutable holder pairing a template with the highest level it has passed so far.
	 */
	private static class TAndSecurityLevel<T> {
		public final T t;
		public int securityLevel;
		
		public TAndSecurityLevel(T t, int securityLevel) {
			this.t = t;
			this.securityLevel = securityLevel;
		}
	}
}
