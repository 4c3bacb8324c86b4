/*
 * Names three levels, declared highest first, so HIGH has ordinal 0 and LOW ordinal 2.
 */
package us.mellalio.pocketbridge

enum class Level { HIGH, NORMAL, LOW }
