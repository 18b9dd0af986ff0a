/*
 * Abstract base for IDKit-format matchers. It gives MatcherBase a comparator that puts higher
 * scores first, and it keeps only scores at or above ten times the security level.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher;

import com.bribetra.idkit.IDKit;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.MatcherBase;
import com.melbevio.xpressentry.util.functional.Initializer;

import java.util.stream.Stream;

public abstract class BribetraMatcher extends MatcherBase<IDKit.TemplateFormat> {
	public BribetraMatcher(ExtractorMatcherBase.AlgorithmConverter<IDKit.TemplateFormat> converter, Initializer initializer) throws Throwable {
		super(converter, initializer, (a, b) -> b - a);
	}
	
	@Override
	protected <T> Stream<TAndScore<T>> filterScores(int securityLevel, Stream<TAndScore<T>> scores) {
		// Security level 4 gives a threshold of 40, so a score of 39 is dropped.
		int minScore = securityLevel * 10;
		return scores.filter(s -> s.score >= minScore);
	}
}
