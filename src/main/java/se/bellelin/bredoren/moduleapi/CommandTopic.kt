package se.bellelin.bredoren.moduleapi

/**
 * Gör om en topic till kommandotopicen genom att lägga till "/set".
 */
fun commandTopic(topic: String): String = "$topic/set"
