package flipboard.util

/** What BrandSafetyChecker found when it looked for a brand-unsafe keyword in a string. */
sealed class KeywordMatchResult

class KeywordMatch(val keyword: String) : KeywordMatchResult()

class NoKeywordMatch : KeywordMatchResult()
