package unnamed;

// the frame clock of the /system/16.png ripple pictures of EffectLayer2 (type 4)
final class RippleEffect {
	/**
	 * Starts at 0 with each new RippleEffect.
	 */
	int tick;
}
