/*
 * Builds, from fixed numbers, the full part tree of one layered entity model and returns it as a
 * LayerDefinition on a 1024 × 256 texture sheet. A single static method creates a MeshDefinition
 * and hangs a rig part under its root. It then adds every other part beneath that rig, keeping
 * PartDefinition handles in locals so children can be attached to them later. Each pose is
 * relative to its parent, so a parent's handle must exist before its children are added, and
 * moving a parent carries its whole subtree. Many parts hold no boxes and act only as pivots.
 * Legs, jaws, jaw tips, hinges and the humerus, cuff and wrist of each arm are built as left/right
 * pairs by negating x offsets and z rotations.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Final, with only a private constructor, so it can be neither subclassed nor instantiated. Its
 * one use is the package-private static orbel() factory, and it holds no fields, so nothing is
 * shared between calls.
 */
final class WelveniaOrbelNautilusGeometry {
	private WelveniaOrbelNautilusGeometry() {
	}

	/**
	 * Every call starts from a new MeshDefinition, so each call returns an independent
	 * LayerDefinition and nothing is cached. A caller that bakes the layer more than once pays the
	 * full build cost each time. Each pose given to addOrReplaceChild is an offset in model units
	 * plus x, y and z rotations in radians, all relative to the parent part. addOrReplaceChild
	 * keys children by name, so reusing a name under the same parent silently replaces the earlier
	 * child. Renaming a part also changes the name under which the baked part must be looked up.
	 */
	static LayerDefinition orbel() {
		MeshDefinition mesh = new MeshDefinition();
		// root is the mesh's top node. Only rig is attached to it directly, so the absolute
		// position of any other part is found by adding the offsets along its chain, starting from
		// rig.
		PartDefinition root = mesh.getRoot();

		// The rig sits 24 units down in model space, where larger y is lower. The frame and
		// everything under it therefore use negative y to rise above the rig's level. Worked chain
		// for one foot: 24 (rig) + 0 (frame) − 12 (legL0) − 4.5 (legL0Joint) + 11.48 (legL0Boot)
		// puts the boot pivot at y = 18.98. The offsets simply add here because none of those
		// parents is rotated. The tilted 4.93-long boot box then reaches down to about y = 23.1,
		// just above the rig's level.
		PartDefinition rig = root.addOrReplaceChild(
			"rig",
			CubeListBuilder.create(),
			PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F)
		);

		// frame has an all-zero pose, so it coincides with rig and carries the body: shell, head,
		// hinges, core, all six legs and both arms hang from it. Its first two boxes are centered
		// on x = 0; the first spans −10.6 to 10.6. The other four come in mirror pairs, for
		// example 10.4 to 14.8 against −14.8 to −10.4, and 8.76 to 12.64 against −12.64 to −8.76.
		// Keep that pairing when resizing either side, or the body loses its symmetry about x = 0.
		PartDefinition frame = rig.addOrReplaceChild(
			"frame",
			CubeListBuilder.create()
				.texOffs(1, 1).addBox(-10.6F, -17.0F, -6.0F, 21.2F, 8.1F, 25.6F)
				.texOffs(99, 1).addBox(-8.6F, -15.28F, -10.0F, 17.2F, 6.4F, 19.0F)
				.texOffs(257, 83).addBox(10.4F, -30.3F, 10.08F, 4.4F, 4.4F, 4.6F)
				.texOffs(257, 83).addBox(-14.8F, -30.3F, 10.08F, 4.4F, 4.4F, 4.6F)
				.texOffs(295, 1).addBox(8.76F, -30.26F, -10.3F, 3.88F, 14.7F, 6.5F)
				.texOffs(295, 1).addBox(-12.64F, -30.26F, -10.3F, 3.88F, 14.7F, 6.5F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F)
		);

		// shell has no boxes; it is a pivot 28 units up and 12 toward +z from frame, and it
		// carries whorl and lip. whorl adds its own yaw of 0.56 and roll of 0.1 on top of shell.
		// Every edg, step, cut, trim, nick and skyline part is a child of whorl and inherits that
		// tilt. lip hangs directly from shell and does not inherit it, so the two are posed
		// independently under this shared origin.
		PartDefinition shell = frame.addOrReplaceChild(
			"shell",
			CubeListBuilder.create(),
			PartPose.offsetAndRotation(0.0F, -28.0F, 12.0F, 0.0F, 0.0F, 0.0F)
		);
		// The whorl's own boxes form seven slabs stacked in z. Each slab is made of rows exactly 2
		// units tall at 2-unit y steps, with row widths rising and falling to give a rounded
		// outline. The widest slab is at z = −4.8, 10.5 deep, and its row at y = −2 is 60 wide.
		// Neighbouring slabs overlap slightly rather than leaving gaps: 14.64 + 3.4 = 18.04
		// against the next slab's start at 17.94 overlaps by 0.1, and −9.4 + 4.8 = −4.6 against
		// −4.8 overlaps by 0.2.
		PartDefinition whorl = shell.addOrReplaceChild(
			"whorl",
			CubeListBuilder.create()
				.texOffs(711, 141).addBox(-1.0F, -11.0F, 17.94F, 13.0F, 2.0F, 3.3F)
				.texOffs(747, 141).addBox(-6.0F, -9.0F, 17.94F, 23.0F, 2.0F, 3.3F)
				.texOffs(803, 141).addBox(-8.0F, -7.0F, 17.94F, 27.0F, 2.0F, 3.3F)
				.texOffs(867, 141).addBox(-9.0F, -5.0F, 17.94F, 30.0F, 2.0F, 3.3F)
				.texOffs(937, 141).addBox(-10.0F, -3.0F, 17.94F, 32.0F, 2.0F, 3.3F)
				.texOffs(1, 150).addBox(-11.0F, -1.0F, 17.94F, 33.0F, 2.0F, 3.3F)
				.texOffs(77, 150).addBox(-11.0F, 1.0F, 17.94F, 34.0F, 2.0F, 3.3F)
				.texOffs(155, 150).addBox(-11.0F, 3.0F, 17.94F, 33.0F, 2.0F, 3.3F)
				.texOffs(231, 150).addBox(-10.0F, 5.0F, 17.94F, 32.0F, 2.0F, 3.3F)
				.texOffs(305, 150).addBox(-7.0F, 7.0F, 17.94F, 28.0F, 2.0F, 3.3F)
				.texOffs(371, 150).addBox(-1.0F, 9.0F, 17.94F, 19.0F, 2.0F, 3.3F)
				.texOffs(419, 150).addBox(9.0F, 11.0F, 17.94F, 6.0F, 2.0F, 3.3F)
				.texOffs(441, 150).addBox(-3.0F, -15.0F, 14.64F, 14.0F, 2.0F, 3.4F)
				.texOffs(479, 150).addBox(-8.0F, -13.0F, 14.64F, 24.0F, 2.0F, 3.4F)
				.texOffs(537, 150).addBox(-11.0F, -11.0F, 14.64F, 30.0F, 2.0F, 3.4F)
				.texOffs(607, 150).addBox(-13.0F, -9.0F, 14.64F, 34.0F, 2.0F, 3.4F)
				.texOffs(685, 150).addBox(-14.0F, -7.0F, 14.64F, 37.0F, 2.0F, 3.4F)
				.texOffs(769, 150).addBox(-15.0F, -5.0F, 14.64F, 39.0F, 2.0F, 3.4F)
				.texOffs(857, 150).addBox(-16.0F, -3.0F, 14.64F, 40.0F, 2.0F, 3.4F)
				.texOffs(1, 158).addBox(-16.0F, -1.0F, 14.64F, 41.0F, 2.0F, 3.4F)
				.texOffs(93, 158).addBox(-16.0F, 1.0F, 14.64F, 41.0F, 2.0F, 3.4F)
				.texOffs(185, 158).addBox(-15.0F, 3.0F, 14.64F, 39.0F, 2.0F, 3.4F)
				.texOffs(273, 158).addBox(-14.0F, 5.0F, 14.64F, 38.0F, 2.0F, 3.4F)
				.texOffs(359, 158).addBox(-12.0F, 7.0F, 14.64F, 35.0F, 2.0F, 3.4F)
				.texOffs(439, 158).addBox(-8.0F, 9.0F, 14.64F, 28.0F, 2.0F, 3.4F)
				.texOffs(505, 158).addBox(7.0F, 11.0F, 14.64F, 11.0F, 2.0F, 3.4F)
				.texOffs(537, 158).addBox(11.0F, 13.0F, 14.64F, 1.0F, 2.0F, 3.4F)
				.texOffs(825, 83).addBox(-7.0F, -19.0F, 10.24F, 19.0F, 2.0F, 4.5F)
				.texOffs(875, 83).addBox(-12.0F, -17.0F, 10.24F, 29.0F, 2.0F, 4.5F)
				.texOffs(1, 96).addBox(-15.0F, -15.0F, 10.24F, 35.0F, 2.0F, 4.5F)
				.texOffs(83, 96).addBox(-17.0F, -13.0F, 10.24F, 39.0F, 2.0F, 4.5F)
				.texOffs(173, 96).addBox(-19.0F, -11.0F, 10.24F, 43.0F, 2.0F, 4.5F)
				.texOffs(271, 96).addBox(-20.0F, -9.0F, 10.24F, 46.0F, 2.0F, 4.5F)
				.texOffs(375, 96).addBox(-21.0F, -7.0F, 10.24F, 47.0F, 2.0F, 4.5F)
				.texOffs(481, 96).addBox(-21.0F, -5.0F, 10.24F, 48.0F, 2.0F, 4.5F)
				.texOffs(589, 96).addBox(-22.0F, -3.0F, 10.24F, 49.0F, 2.0F, 4.5F)
				.texOffs(699, 96).addBox(-22.0F, -1.0F, 10.24F, 50.0F, 2.0F, 4.5F)
				.texOffs(811, 96).addBox(-21.0F, 1.0F, 10.24F, 48.0F, 2.0F, 4.5F)
				.texOffs(919, 96).addBox(-20.0F, 3.0F, 10.24F, 47.0F, 2.0F, 4.5F)
				.texOffs(1, 105).addBox(-19.0F, 5.0F, 10.24F, 45.0F, 2.0F, 4.5F)
				.texOffs(103, 105).addBox(-17.0F, 7.0F, 10.24F, 42.0F, 2.0F, 4.5F)
				.texOffs(199, 105).addBox(-13.0F, 9.0F, 10.24F, 36.0F, 2.0F, 4.5F)
				.texOffs(283, 105).addBox(-2.0F, 11.0F, 10.24F, 22.0F, 2.0F, 4.5F)
				.texOffs(339, 105).addBox(8.0F, 13.0F, 10.24F, 8.0F, 2.0F, 4.5F)
				.texOffs(549, 158).addBox(10.0F, 15.0F, 10.24F, 2.0F, 1.0F, 4.5F)
				.texOffs(367, 105).addBox(-9.0F, -22.0F, 5.6F, 20.0F, 2.0F, 4.8F)
				.texOffs(419, 105).addBox(-14.0F, -20.0F, 5.6F, 30.0F, 2.0F, 4.8F)
				.texOffs(491, 105).addBox(-18.0F, -18.0F, 5.6F, 38.0F, 2.0F, 4.8F)
				.texOffs(579, 105).addBox(-20.0F, -16.0F, 5.6F, 42.0F, 2.0F, 4.8F)
				.texOffs(675, 105).addBox(-21.0F, -14.0F, 5.6F, 45.0F, 2.0F, 4.8F)
				.texOffs(777, 105).addBox(-23.0F, -12.0F, 5.6F, 49.0F, 2.0F, 4.8F)
				.texOffs(887, 105).addBox(-25.0F, -10.0F, 5.6F, 52.0F, 2.0F, 4.8F)
				.texOffs(1, 114).addBox(-25.0F, -8.0F, 5.6F, 53.0F, 2.0F, 4.8F)
				.texOffs(119, 114).addBox(-25.0F, -6.0F, 5.6F, 53.0F, 2.0F, 4.8F)
				.texOffs(237, 114).addBox(-26.0F, -4.0F, 5.6F, 55.0F, 2.0F, 4.8F)
				.texOffs(359, 114).addBox(-26.0F, -2.0F, 5.6F, 55.0F, 2.0F, 4.8F)
				.texOffs(481, 114).addBox(-26.0F, 0.0F, 5.6F, 55.0F, 2.0F, 4.8F)
				.texOffs(603, 114).addBox(-25.0F, 2.0F, 5.6F, 53.0F, 2.0F, 4.8F)
				.texOffs(721, 114).addBox(-24.0F, 4.0F, 5.6F, 52.0F, 2.0F, 4.8F)
				.texOffs(837, 114).addBox(-22.0F, 6.0F, 5.6F, 49.0F, 2.0F, 4.8F)
				.texOffs(1, 123).addBox(-19.0F, 8.0F, 5.6F, 45.0F, 2.0F, 4.8F)
				.texOffs(103, 123).addBox(-16.0F, 10.0F, 5.6F, 39.0F, 2.0F, 4.8F)
				.texOffs(193, 123).addBox(-2.0F, 12.0F, 5.6F, 23.0F, 2.0F, 4.8F)
				.texOffs(251, 123).addBox(7.0F, 14.0F, 5.6F, 10.0F, 2.0F, 4.8F)
				.texOffs(1, 38).addBox(-10.0F, -24.0F, -4.8F, 20.0F, 2.0F, 10.5F)
				.texOffs(65, 38).addBox(-15.0F, -22.0F, -4.8F, 30.0F, 2.0F, 10.5F)
				.texOffs(149, 38).addBox(-19.0F, -20.0F, -4.8F, 39.0F, 2.0F, 10.5F)
				.texOffs(251, 38).addBox(-22.0F, -18.0F, -4.8F, 44.0F, 2.0F, 10.5F)
				.texOffs(363, 38).addBox(-23.0F, -16.0F, -4.8F, 47.0F, 2.0F, 10.5F)
				.texOffs(481, 38).addBox(-25.0F, -14.0F, -4.8F, 51.0F, 2.0F, 10.5F)
				.texOffs(607, 38).addBox(-27.0F, -12.0F, -4.8F, 55.0F, 2.0F, 10.5F)
				.texOffs(741, 38).addBox(-28.0F, -10.0F, -4.8F, 56.0F, 2.0F, 10.5F)
				.texOffs(877, 38).addBox(-28.0F, -8.0F, -4.8F, 57.0F, 2.0F, 10.5F)
				.texOffs(1, 53).addBox(-28.0F, -6.0F, -4.8F, 58.0F, 2.0F, 10.5F)
				.texOffs(141, 53).addBox(-29.0F, -4.0F, -4.8F, 59.0F, 2.0F, 10.5F)
				.texOffs(283, 53).addBox(-29.0F, -2.0F, -4.8F, 60.0F, 2.0F, 10.5F)
				.texOffs(427, 53).addBox(-29.0F, 0.0F, -4.8F, 59.0F, 2.0F, 10.5F)
				.texOffs(569, 53).addBox(-28.0F, 2.0F, -4.8F, 58.0F, 2.0F, 10.5F)
				.texOffs(709, 53).addBox(-27.0F, 4.0F, -4.8F, 56.0F, 2.0F, 10.5F)
				.texOffs(845, 53).addBox(-26.0F, 6.0F, -4.8F, 54.0F, 2.0F, 10.5F)
				.texOffs(1, 68).addBox(-23.0F, 8.0F, -4.8F, 51.0F, 2.0F, 10.5F)
				.texOffs(127, 68).addBox(-20.0F, 10.0F, -4.8F, 45.0F, 2.0F, 10.5F)
				.texOffs(241, 68).addBox(-11.0F, 12.0F, -4.8F, 34.0F, 2.0F, 10.5F)
				.texOffs(333, 68).addBox(4.0F, 14.0F, -4.8F, 16.0F, 2.0F, 10.5F)
				.texOffs(389, 68).addBox(8.0F, 16.0F, -4.8F, 6.0F, 2.0F, 10.5F)
				.texOffs(283, 123).addBox(-10.0F, -23.0F, -9.4F, 19.0F, 2.0F, 4.8F)
				.texOffs(333, 123).addBox(-14.0F, -21.0F, -9.4F, 29.0F, 2.0F, 4.8F)
				.texOffs(403, 123).addBox(-19.0F, -19.0F, -9.4F, 38.0F, 2.0F, 4.8F)
				.texOffs(491, 123).addBox(-21.0F, -17.0F, -9.4F, 42.0F, 2.0F, 4.8F)
				.texOffs(587, 123).addBox(-23.0F, -15.0F, -9.4F, 46.0F, 2.0F, 4.8F)
				.texOffs(691, 123).addBox(-24.0F, -13.0F, -9.4F, 49.0F, 2.0F, 4.8F)
				.texOffs(801, 123).addBox(-26.0F, -11.0F, -9.4F, 53.0F, 2.0F, 4.8F)
				.texOffs(1, 132).addBox(-27.0F, -9.0F, -9.4F, 55.0F, 2.0F, 4.8F)
				.texOffs(123, 132).addBox(-27.0F, -7.0F, -9.4F, 55.0F, 2.0F, 4.8F)
				.texOffs(245, 132).addBox(-27.0F, -5.0F, -9.4F, 56.0F, 2.0F, 4.8F)
				.texOffs(369, 132).addBox(-28.0F, -3.0F, -9.4F, 57.0F, 2.0F, 4.8F)
				.texOffs(495, 132).addBox(-28.0F, -1.0F, -9.4F, 57.0F, 2.0F, 4.8F)
				.texOffs(621, 132).addBox(-27.0F, 1.0F, -9.4F, 56.0F, 2.0F, 4.8F)
				.texOffs(745, 132).addBox(-26.0F, 3.0F, -9.4F, 54.0F, 2.0F, 4.8F)
				.texOffs(865, 132).addBox(-25.0F, 5.0F, -9.4F, 53.0F, 2.0F, 4.8F)
				.texOffs(1, 141).addBox(-23.0F, 7.0F, -9.4F, 50.0F, 2.0F, 4.8F)
				.texOffs(113, 141).addBox(-20.0F, 9.0F, -9.4F, 45.0F, 2.0F, 4.8F)
				.texOffs(215, 141).addBox(-14.0F, 11.0F, -9.4F, 36.0F, 2.0F, 4.8F)
				.texOffs(299, 141).addBox(2.0F, 13.0F, -9.4F, 18.0F, 2.0F, 4.8F)
				.texOffs(347, 141).addBox(7.0F, 15.0F, -9.4F, 8.0F, 2.0F, 4.8F)
				.texOffs(565, 158).addBox(-9.0F, -21.0F, -12.5F, 17.0F, 2.0F, 3.2F)
				.texOffs(609, 158).addBox(-13.0F, -19.0F, -12.5F, 27.0F, 2.0F, 3.2F)
				.texOffs(673, 158).addBox(-18.0F, -17.0F, -12.5F, 36.0F, 2.0F, 3.2F)
				.texOffs(755, 158).addBox(-20.0F, -15.0F, -12.5F, 40.0F, 2.0F, 3.2F)
				.texOffs(845, 158).addBox(-21.0F, -13.0F, -12.5F, 43.0F, 2.0F, 3.2F)
				.texOffs(1, 166).addBox(-23.0F, -11.0F, -12.5F, 47.0F, 2.0F, 3.2F)
				.texOffs(105, 166).addBox(-24.0F, -9.0F, -12.5F, 49.0F, 2.0F, 3.2F)
				.texOffs(213, 166).addBox(-25.0F, -7.0F, -12.5F, 51.0F, 2.0F, 3.2F)
				.texOffs(325, 166).addBox(-25.0F, -5.0F, -12.5F, 51.0F, 2.0F, 3.2F)
				.texOffs(437, 166).addBox(-25.0F, -3.0F, -12.5F, 52.0F, 2.0F, 3.2F)
				.texOffs(551, 166).addBox(-26.0F, -1.0F, -12.5F, 53.0F, 2.0F, 3.2F)
				.texOffs(667, 166).addBox(-25.0F, 1.0F, -12.5F, 51.0F, 2.0F, 3.2F)
				.texOffs(779, 166).addBox(-24.0F, 3.0F, -12.5F, 50.0F, 2.0F, 3.2F)
				.texOffs(889, 166).addBox(-23.0F, 5.0F, -12.5F, 48.0F, 2.0F, 3.2F)
				.texOffs(1, 174).addBox(-20.0F, 7.0F, -12.5F, 44.0F, 2.0F, 3.2F)
				.texOffs(99, 174).addBox(-17.0F, 9.0F, -12.5F, 39.0F, 2.0F, 3.2F)
				.texOffs(187, 174).addBox(-8.0F, 11.0F, -12.5F, 28.0F, 2.0F, 3.2F)
				.texOffs(253, 174).addBox(5.0F, 13.0F, -12.5F, 12.0F, 2.0F, 3.2F)
				.texOffs(287, 174).addBox(8.0F, 15.0F, -12.5F, 2.0F, 2.0F, 3.2F)
				.texOffs(301, 174).addBox(-20.358F, -5.384F, -15.2504F, 13.916F, 2.816F, 2.56F)
				.texOffs(375, 141).addBox(-22.612F, -3.4F, -15.2504F, 18.424F, 3.584F, 2.56F)
				.texOffs(421, 141).addBox(-23.2F, -0.2F, -15.2504F, 19.6F, 3.2F, 2.56F)
				.texOffs(469, 141).addBox(-22.808F, 2.744F, -15.2504F, 18.816F, 3.2F, 2.56F)
				.texOffs(337, 174).addBox(-20.162F, 5.624F, -15.2504F, 13.524F, 2.304F, 2.56F)
				.texOffs(373, 174).addBox(-19.325F, -4.43F, -16.9416F, 10.65F, 2.42F, 2.24F)
				.texOffs(515, 141).addBox(-21.05F, -2.725F, -16.9416F, 14.1F, 3.08F, 2.24F)
				.texOffs(403, 174).addBox(-21.5F, 0.025F, -16.9416F, 15.0F, 2.75F, 2.24F)
				.texOffs(441, 174).addBox(-21.2F, 2.555F, -16.9416F, 14.4F, 2.75F, 2.24F)
				.texOffs(623, 174).addBox(-19.175F, 5.03F, -16.9416F, 10.35F, 1.98F, 2.24F)
				.texOffs(867, 174).addBox(-18.292F, -3.158F, -18.1428F, 7.384F, 1.892F, 1.42F)
				.texOffs(653, 174).addBox(-19.488F, -1.825F, -18.1428F, 9.776F, 2.408F, 1.42F)
				.texOffs(679, 174).addBox(-19.8F, 0.325F, -18.1428F, 10.4F, 2.15F, 1.42F)
				.texOffs(707, 174).addBox(-19.592F, 2.303F, -18.1428F, 9.984F, 2.15F, 1.42F)
				.texOffs(889, 174).addBox(-18.188F, 4.238F, -18.1428F, 7.176F, 1.548F, 1.42F)
				.texOffs(7, 182).addBox(-18.86F, -10.46F, -13.3F, 3.12F, 0.52F, 0.5F)
				.texOffs(789, 174).addBox(-17.56F, -11.76F, -13.3F, 0.52F, 3.12F, 0.5F)
				.texOffs(19, 182).addBox(-17.7992F, -10.6992F, -13.37F, 0.9984F, 0.9984F, 0.62F)
				.texOffs(25, 182).addBox(-10.14F, -8.26F, -13.3F, 2.08F, 0.52F, 0.5F)
				.texOffs(941, 174).addBox(-9.36F, -9.04F, -13.3F, 0.52F, 2.08F, 0.5F)
				.texOffs(19, 182).addBox(-9.4328F, -8.3328F, -13.37F, 0.6656F, 0.6656F, 0.62F)
				.texOffs(7, 182).addBox(-4.72F, -13.1F, -13.3F, 3.2F, 0.52F, 0.5F)
				.texOffs(789, 174).addBox(-3.38F, -14.44F, -13.3F, 0.52F, 3.2F, 0.5F)
				.texOffs(1017, 174).addBox(-3.632F, -13.352F, -13.37F, 1.024F, 1.024F, 0.62F)
				.texOffs(35, 182).addBox(3.82F, -10.86F, -13.3F, 1.96F, 0.52F, 0.5F)
				.texOffs(1, 182).addBox(4.54F, -11.58F, -13.3F, 0.52F, 1.96F, 0.5F)
				.texOffs(19, 182).addBox(4.4864F, -10.9136F, -13.37F, 0.6272F, 0.6272F, 0.62F)
				.texOffs(25, 182).addBox(6.98F, -5.36F, -13.3F, 2.68F, 0.52F, 0.5F)
				.texOffs(941, 174).addBox(8.06F, -6.44F, -13.3F, 0.52F, 2.68F, 0.5F)
				.texOffs(19, 182).addBox(7.8912F, -5.5288F, -13.37F, 0.8576F, 0.8576F, 0.62F)
				.texOffs(7, 182).addBox(13.24F, -9.26F, -13.3F, 3.32F, 0.52F, 0.5F)
				.texOffs(789, 174).addBox(14.64F, -10.66F, -13.3F, 0.52F, 3.32F, 0.5F)
				.texOffs(1017, 174).addBox(14.3688F, -9.5312F, -13.37F, 1.0624F, 1.0624F, 0.62F)
				.texOffs(7, 182).addBox(12.463F, -3.002F, 21.4F, 3.12F, 0.52F, 0.5F)
				.texOffs(789, 174).addBox(13.763F, -4.302F, 21.4F, 0.52F, 3.12F, 0.5F)
				.texOffs(19, 182).addBox(13.5238F, -3.2412F, 21.33F, 0.9984F, 0.9984F, 0.62F)
				.texOffs(25, 182).addBox(8.801F, -1.88F, 21.4F, 2.08F, 0.52F, 0.5F)
				.texOffs(941, 174).addBox(9.581F, -2.66F, 21.4F, 0.52F, 2.08F, 0.5F)
				.texOffs(19, 182).addBox(9.5082F, -1.9528F, 21.33F, 0.6656F, 0.6656F, 0.62F)
				.texOffs(7, 182).addBox(5.1912F, -4.3484F, 21.4F, 3.2F, 0.52F, 0.5F)
				.texOffs(789, 174).addBox(6.5312F, -5.6884F, 21.4F, 0.52F, 3.2F, 0.5F)
				.texOffs(1017, 174).addBox(6.2792F, -4.6004F, 21.33F, 1.024F, 1.024F, 0.62F)
				.texOffs(35, 182).addBox(1.772F, -3.206F, 21.4F, 1.96F, 0.52F, 0.5F)
				.texOffs(1, 182).addBox(2.492F, -3.926F, 21.4F, 0.52F, 1.96F, 0.5F)
				.texOffs(19, 182).addBox(2.4384F, -3.2596F, 21.33F, 0.6272F, 0.6272F, 0.62F)
				.texOffs(25, 182).addBox(-0.3832F, -0.401F, 21.4F, 2.68F, 0.52F, 0.5F)
				.texOffs(941, 174).addBox(0.6968F, -1.481F, 21.4F, 0.52F, 2.68F, 0.5F)
				.texOffs(19, 182).addBox(0.528F, -0.5698F, 21.33F, 0.8576F, 0.8576F, 0.62F)
				.texOffs(7, 182).addBox(-4.059F, -2.39F, 21.4F, 3.32F, 0.52F, 0.5F)
				.texOffs(789, 174).addBox(-2.659F, -3.79F, 21.4F, 0.52F, 3.32F, 0.5F)
				.texOffs(1017, 174).addBox(-2.9302F, -2.6612F, 21.33F, 1.0624F, 1.0624F, 0.62F),
			PartPose.offsetAndRotation(0.0F, -11.4F, -7.8F, 0.0F, 0.56F, 0.1F)
		);

		// The edg0 parts are fifteen bars, all at z = −9.32 in whorl space. Each uses the same
		// cross-section, 1.56 by 2.46, starting 0.02 behind its pivot and running along local +y;
		// only length, pivot and z rotation differ. A z rotation θ sends local (0, L) to (−L·sinθ,
		// L·cosθ), and each bar's far end lands on the next bar's pivot. Worked: edg0x0 from
		// (−28.077, −0.191), turned −2.9403 rad over 9.5919 units, ends near (−26.16, −9.59),
		// beside edg0x1's pivot at (−26.167, −9.55).
		whorl.addOrReplaceChild(
			"edg0x0",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.5919F, 2.46F),
			PartPose.offsetAndRotation(-28.077F, -0.191F, -9.32F, 0.0F, 0.0F, -2.9403F)
		);
		// Each bar is sized to reach the following pivot exactly, so moving any edg pivot opens a
		// gap unless the previous bar is recomputed. Its new length is the distance (dx, dy) to
		// the moved pivot, and its new angle is θ = atan2(−dx, dy). Check against edg0x0: dx =
		// 1.91 and dy = −9.36 give atan2(−1.91, −9.36) ≈ −2.9403, matching the rotation used.
		whorl.addOrReplaceChild(
			"edg0x1",
			CubeListBuilder.create().texOffs(837, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 10.7513F, 2.46F),
			PartPose.offsetAndRotation(-26.167F, -9.55F, -9.32F, 0.0F, 0.0F, -2.4446F)
		);
		whorl.addOrReplaceChild(
			"edg0x2",
			CubeListBuilder.create().texOffs(699, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 11.6769F, 2.46F),
			PartPose.offsetAndRotation(-19.291F, -17.763F, -9.32F, 0.0F, 0.0F, -1.9757F)
		);
		// edg0x3 is turned −1.5708 rad, a quarter turn, which points its local +y along +x. Its
		// 16.848-long bar therefore runs at constant y = −22.347 from x = −8.595 to about 8.253.
		// That end meets edg0x4's pivot at 8.213 with a 0.04 overlap.
		whorl.addOrReplaceChild(
			"edg0x3",
			CubeListBuilder.create().texOffs(383, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 16.848F, 2.46F),
			PartPose.offsetAndRotation(-8.595F, -22.347F, -9.32F, 0.0F, 0.0F, -1.5708F)
		);
		whorl.addOrReplaceChild(
			"edg0x4",
			CubeListBuilder.create().texOffs(699, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 11.7098F, 2.46F),
			PartPose.offsetAndRotation(8.213F, -22.347F, -9.32F, 0.0F, 0.0F, -1.2024F)
		);
		whorl.addOrReplaceChild(
			"edg0x5",
			CubeListBuilder.create().texOffs(837, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 10.9805F, 2.46F),
			PartPose.offsetAndRotation(19.1F, -18.145F, -9.32F, 0.0F, 0.0F, -0.7731F)
		);
		whorl.addOrReplaceChild(
			"edg0x6",
			CubeListBuilder.create().texOffs(837, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 10.1414F, 2.46F),
			PartPose.offsetAndRotation(26.74F, -10.314F, -9.32F, 0.0F, 0.0F, -0.2679F)
		);
		whorl.addOrReplaceChild(
			"edg0x7",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.2239F, 2.46F),
			PartPose.offsetAndRotation(29.414F, -0.573F, -9.32F, 0.0F, 0.0F, 0.2954F)
		);
		whorl.addOrReplaceChild(
			"edg0x8",
			CubeListBuilder.create().texOffs(837, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 10.3611F, 2.46F),
			PartPose.offsetAndRotation(26.74F, 8.213F, -9.32F, 0.0F, 0.0F, 0.8903F)
		);
		whorl.addOrReplaceChild(
			"edg0x9",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.4345F, 2.46F),
			PartPose.offsetAndRotation(18.718F, 14.707F, -9.32F, 0.0F, 0.0F, 1.2716F)
		);
		// edg0x10 and edg0x14, at about 7.0 and 7.6 long, are the two shortest bars in the loop;
		// the rest are at least 9.0. The chain still holds here: from (9.741, 17.4765) at 2.0712
		// rad over 7.0063 units, the bar ends near (3.59, 14.12), next to edg0x11's pivot at
		// (3.629, 14.134).
		whorl.addOrReplaceChild(
			"edg0x10",
			CubeListBuilder.create().texOffs(835, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 7.0063F, 2.46F),
			PartPose.offsetAndRotation(9.741F, 17.4765F, -9.32F, 0.0F, 0.0F, 2.0712F)
		);
		whorl.addOrReplaceChild(
			"edg0x11",
			CubeListBuilder.create().texOffs(699, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 11.388F, 2.46F),
			PartPose.offsetAndRotation(3.629F, 14.134F, -9.32F, 0.0F, 0.0F, 1.6889F)
		);
		whorl.addOrReplaceChild(
			"edg0x12",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.6831F, 2.46F),
			PartPose.offsetAndRotation(-7.64F, 12.797F, -9.32F, 0.0F, 0.0F, 1.7099F)
		);
		whorl.addOrReplaceChild(
			"edg0x13",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.0495F, 2.46F),
			PartPose.offsetAndRotation(-17.19F, 11.46F, -9.32F, 0.0F, 0.0F, 2.1294F)
		);
		// The loop closes on this last bar. From (−24.83, 6.685), turned 2.7004 rad over 7.6441
		// units, it ends near (−28.09, −0.23), back beside edg0x0's starting pivot at (−28.077,
		// −0.191). Removing or reordering a bar therefore breaks the outline in two places, not
		// one.
		whorl.addOrReplaceChild(
			"edg0x14",
			CubeListBuilder.create().texOffs(835, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 7.6441F, 2.46F),
			PartPose.offsetAndRotation(-24.83F, 6.685F, -9.32F, 0.0F, 0.0F, 2.7004F)
		);

		// edg1 is a second closed loop at z = 9.8, on the other side of the whorl's slabs from
		// edg0. It reuses the edg0 z rotations index for index, while every pivot and length is
		// scaled by about 0.974, for example −27.342 / −28.077 and 9.3419 / 9.5919. Scaling pivots
		// and lengths by one factor with unchanged angles is what keeps the bars meeting end to
		// end. Changing only one of them opens the joints.
		whorl.addOrReplaceChild(
			"edg1x0",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.3419F, 2.46F),
			PartPose.offsetAndRotation(-27.342F, -0.186F, 9.8F, 0.0F, 0.0F, -2.9403F)
		);
		whorl.addOrReplaceChild(
			"edg1x1",
			CubeListBuilder.create().texOffs(837, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 10.4709F, 2.46F),
			PartPose.offsetAndRotation(-25.482F, -9.3F, 9.8F, 0.0F, 0.0F, -2.4446F)
		);
		whorl.addOrReplaceChild(
			"edg1x2",
			CubeListBuilder.create().texOffs(699, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 11.3723F, 2.46F),
			PartPose.offsetAndRotation(-18.786F, -17.298F, 9.8F, 0.0F, 0.0F, -1.9757F)
		);
		// At 16.408 long, edg1x3 is again the quarter-turn bar. It runs from x = −8.37 to about
		// 8.04 at y = −21.762, meeting edg1x4's pivot at 7.998, the same 0.04 overlap as in the
		// edg0 loop.
		whorl.addOrReplaceChild(
			"edg1x3",
			CubeListBuilder.create().texOffs(383, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 16.408F, 2.46F),
			PartPose.offsetAndRotation(-8.37F, -21.762F, 9.8F, 0.0F, 0.0F, -1.5708F)
		);
		whorl.addOrReplaceChild(
			"edg1x4",
			CubeListBuilder.create().texOffs(699, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 11.4043F, 2.46F),
			PartPose.offsetAndRotation(7.998F, -21.762F, 9.8F, 0.0F, 0.0F, -1.2024F)
		);
		whorl.addOrReplaceChild(
			"edg1x5",
			CubeListBuilder.create().texOffs(837, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 10.6941F, 2.46F),
			PartPose.offsetAndRotation(18.6F, -17.67F, 9.8F, 0.0F, 0.0F, -0.7731F)
		);
		whorl.addOrReplaceChild(
			"edg1x6",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.8769F, 2.46F),
			PartPose.offsetAndRotation(26.04F, -10.044F, 9.8F, 0.0F, 0.0F, -0.2679F)
		);
		whorl.addOrReplaceChild(
			"edg1x7",
			CubeListBuilder.create().texOffs(575, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 8.9835F, 2.46F),
			PartPose.offsetAndRotation(28.644F, -0.558F, 9.8F, 0.0F, 0.0F, 0.2954F)
		);
		whorl.addOrReplaceChild(
			"edg1x8",
			CubeListBuilder.create().texOffs(837, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 10.0909F, 2.46F),
			PartPose.offsetAndRotation(26.04F, 7.998F, 9.8F, 0.0F, 0.0F, 0.8903F)
		);
		whorl.addOrReplaceChild(
			"edg1x9",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.1886F, 2.46F),
			PartPose.offsetAndRotation(18.228F, 14.322F, 9.8F, 0.0F, 0.0F, 1.2716F)
		);
		whorl.addOrReplaceChild(
			"edg1x10",
			CubeListBuilder.create().texOffs(187, 83).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 6.8239F, 2.46F),
			PartPose.offsetAndRotation(9.486F, 17.019F, 9.8F, 0.0F, 0.0F, 2.0712F)
		);
		whorl.addOrReplaceChild(
			"edg1x11",
			CubeListBuilder.create().texOffs(699, 1).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 11.091F, 2.46F),
			PartPose.offsetAndRotation(3.534F, 13.764F, 9.8F, 0.0F, 0.0F, 1.6889F)
		);
		whorl.addOrReplaceChild(
			"edg1x12",
			CubeListBuilder.create().texOffs(425, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 9.4307F, 2.46F),
			PartPose.offsetAndRotation(-7.44F, 12.462F, 9.8F, 0.0F, 0.0F, 1.7099F)
		);
		whorl.addOrReplaceChild(
			"edg1x13",
			CubeListBuilder.create().texOffs(575, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 8.8136F, 2.46F),
			PartPose.offsetAndRotation(-16.74F, 11.16F, 9.8F, 0.0F, 0.0F, 2.1294F)
		);
		whorl.addOrReplaceChild(
			"edg1x14",
			CubeListBuilder.create().texOffs(835, 68).addBox(-0.78F, -0.02F, -1.23F, 1.56F, 7.445F, 2.46F),
			PartPose.offsetAndRotation(-24.18F, 6.51F, 9.8F, 0.0F, 0.0F, 2.7004F)
		);

		// The stepA, cutA, trimA and nickA groups build an open chain of 18 layered segments,
		// indices 0 to 17, on the −z face near z = −13. Within one index every piece shares the
		// same pivot x, y and rotation and the same length, so the pieces stay aligned. They
		// differ in width, depth and z. Across all 18 indices, cut is 1.14 narrower than step
		// (4.98 − 3.84) and trim is 2.06 narrower (4.98 − 2.92).
		whorl.addOrReplaceChild(
			"stepA0",
			CubeListBuilder.create().texOffs(437, 68).addBox(-2.49F, -0.02F, -1.2627F, 4.98F, 9.6432F, 2.5254F),
			PartPose.offsetAndRotation(15.1F, 15.46F, -12.8103F, -0.0011F, 0.0F, -2.1756F)
		);
		// cutA is only 1.48 deep and sits further along −z than its step. Its z grows with the
		// index, from −13.04 at 0 to −17.8155 at 17, while the step's depth grows from 2.5254 to
		// 7.6078. Moving one without the other changes how far the cut stands out from the step's
		// face.
		whorl.addOrReplaceChild(
			"cutA0",
			CubeListBuilder.create().texOffs(587, 68).addBox(-1.92F, -0.02F, -0.74F, 3.84F, 9.6432F, 1.48F),
			PartPose.offsetAndRotation(15.1F, 15.46F, -13.04F, -0.0011F, 0.0F, -2.1756F)
		);
		// Every trimA is placed exactly 0.7 further along −z than its cutA; at index 0 that is
		// −13.04 to −13.74. Every nickA sits 0.2 beyond its trimA. Keep these fixed spacings
		// whenever a cut is moved, carrying its trim and nick by the same amount.
		whorl.addOrReplaceChild(
			"trimA0",
			CubeListBuilder.create().texOffs(601, 68).addBox(-1.46F, -0.02F, -0.69F, 2.92F, 9.6432F, 1.38F),
			PartPose.offsetAndRotation(15.1F, 15.46F, -13.74F, -0.0011F, 0.0F, -2.1756F)
		);
		// Only every third index gets a nick: 0, 3, 6, 9, 12 and 15. A nick's length is about 0.58
		// of its step's, for example 5.6099 / 9.6432 here. Its width starts at 0.9928, drops to
		// 0.9448 at index 3 and stays at 0.92 from index 6 on.
		whorl.addOrReplaceChild(
			"nickA0",
			CubeListBuilder.create().texOffs(577, 83).addBox(-0.4964F, -0.02F, -0.57F, 0.9928F, 5.6099F, 1.14F),
			PartPose.offsetAndRotation(15.1F, 15.46F, -13.94F, -0.0011F, 0.0F, -2.1756F)
		);

		// Consecutive step pivots chain just like the edg bars. stepA0 from (15.1, 15.46), turned
		// −2.1756 rad over 9.6432 units, ends near (23.04, 9.98), which is stepA1's pivot (23,
		// 10). Unlike the loops, this chain never returns to its start, and the steps shorten from
		// about 9.6 to 2.8 as it curls inward.
		whorl.addOrReplaceChild(
			"stepA1",
			CubeListBuilder.create().texOffs(437, 68).addBox(-2.4665F, -0.02F, -1.2747F, 4.9329F, 9.5863F, 2.5494F),
			PartPose.offsetAndRotation(23.0F, 10.0F, -12.8081F, -0.0039F, 0.0F, -2.7436F)
		);
		whorl.addOrReplaceChild(
			"cutA1",
			CubeListBuilder.create().texOffs(587, 68).addBox(-1.8965F, -0.02F, -0.74F, 3.7929F, 9.5863F, 1.48F),
			PartPose.offsetAndRotation(23.0F, 10.0F, -13.0508F, -0.0039F, 0.0F, -2.7436F)
		);
		whorl.addOrReplaceChild(
			"trimA1",
			CubeListBuilder.create().texOffs(601, 68).addBox(-1.4365F, -0.02F, -0.69F, 2.8729F, 9.5863F, 1.38F),
			PartPose.offsetAndRotation(23.0F, 10.0F, -13.7508F, -0.0039F, 0.0F, -2.7436F)
		);

		// Step width falls by 0.0471 per index, from 4.98 at 0 to 4.18 at 17 (0.8 / 17 ≈ 0.0471).
		// Because cut and trim keep their fixed 1.14 and 2.06 margins, they narrow in step with
		// it.
		whorl.addOrReplaceChild(
			"stepA2",
			CubeListBuilder.create().texOffs(437, 68).addBox(-2.4429F, -0.02F, -1.3006F, 4.8859F, 9.7149F, 2.6013F),
			PartPose.offsetAndRotation(26.7F, 1.2F, -12.8172F, -0.0069F, 0.0F, 3.0172F)
		);
		whorl.addOrReplaceChild(
			"cutA2",
			CubeListBuilder.create().texOffs(587, 68).addBox(-1.8729F, -0.02F, -0.74F, 3.7459F, 9.7149F, 1.48F),
			PartPose.offsetAndRotation(26.7F, 1.2F, -13.0879F, -0.0069F, 0.0F, 3.0172F)
		);
		whorl.addOrReplaceChild(
			"trimA2",
			CubeListBuilder.create().texOffs(601, 68).addBox(-1.4129F, -0.02F, -0.69F, 2.8259F, 9.7149F, 1.38F),
			PartPose.offsetAndRotation(26.7F, 1.2F, -13.7879F, -0.0069F, 0.0F, 3.0172F)
		);

		// Step depth rises at every index along the chain, from 2.6837 here toward 7.6078 at index
		// 17. The small x rotation also grows in magnitude from −0.0011 at index 0 to −0.2312 at
		// index 17, tilting the later, deeper segments further about x.
		whorl.addOrReplaceChild(
			"stepA3",
			CubeListBuilder.create().texOffs(849, 1).addBox(-2.4194F, -0.02F, -1.3419F, 4.8388F, 10.2996F, 2.6837F),
			PartPose.offsetAndRotation(25.5F, -8.4F, -12.8394F, -0.0096F, 0.0F, 2.3217F)
		);
		whorl.addOrReplaceChild(
			"cutA3",
			CubeListBuilder.create().texOffs(455, 68).addBox(-1.8494F, -0.02F, -0.74F, 3.6988F, 10.2996F, 1.48F),
			PartPose.offsetAndRotation(25.5F, -8.4F, -13.1546F, -0.0096F, 0.0F, 2.3217F)
		);
		whorl.addOrReplaceChild(
			"trimA3",
			CubeListBuilder.create().texOffs(469, 68).addBox(-1.3894F, -0.02F, -0.69F, 2.7788F, 10.2996F, 1.38F),
			PartPose.offsetAndRotation(25.5F, -8.4F, -13.8546F, -0.0096F, 0.0F, 2.3217F)
		);
		whorl.addOrReplaceChild(
			"nickA3",
			CubeListBuilder.create().texOffs(577, 83).addBox(-0.4724F, -0.02F, -0.57F, 0.9448F, 5.9906F, 1.14F),
			PartPose.offsetAndRotation(25.5F, -8.4F, -14.0546F, -0.0096F, 0.0F, 2.3217F)
		);

		whorl.addOrReplaceChild(
			"stepA4",
			CubeListBuilder.create().texOffs(545, 1).addBox(-2.3959F, -0.02F, -1.3992F, 4.7918F, 12.1221F, 2.7983F),
			PartPose.offsetAndRotation(18.0F, -15.4F, -12.8757F, -0.0108F, 0.0F, 1.9083F)
		);
		whorl.addOrReplaceChild(
			"cutA4",
			CubeListBuilder.create().texOffs(711, 1).addBox(-1.8259F, -0.02F, -0.74F, 3.6518F, 12.1221F, 1.48F),
			PartPose.offsetAndRotation(18.0F, -15.4F, -13.2528F, -0.0108F, 0.0F, 1.9083F)
		);
		whorl.addOrReplaceChild(
			"trimA4",
			CubeListBuilder.create().texOffs(725, 1).addBox(-1.3659F, -0.02F, -0.69F, 2.7318F, 12.1221F, 1.38F),
			PartPose.offsetAndRotation(18.0F, -15.4F, -13.9528F, -0.0108F, 0.0F, 1.9083F)
		);

		// stepA5 is turned 1.5708 rad, a quarter turn the other way from edg0x3, so its local +y
		// points along −x. From x = 6.6 its 12.6411-long box ends near −6.04 at y = −19.4,
		// overlapping stepA6's pivot at −6.0 by 0.04.
		whorl.addOrReplaceChild(
			"stepA5",
			CubeListBuilder.create().texOffs(545, 1).addBox(-2.3724F, -0.02F, -1.4732F, 4.7447F, 12.6411F, 2.9463F),
			PartPose.offsetAndRotation(6.6F, -19.4F, -12.9268F, -0.0131F, 0.0F, 1.5708F)
		);
		whorl.addOrReplaceChild(
			"cutA5",
			CubeListBuilder.create().texOffs(711, 1).addBox(-1.8024F, -0.02F, -0.74F, 3.6047F, 12.6411F, 1.48F),
			PartPose.offsetAndRotation(6.6F, -19.4F, -13.3838F, -0.0131F, 0.0F, 1.5708F)
		);
		whorl.addOrReplaceChild(
			"trimA5",
			CubeListBuilder.create().texOffs(725, 1).addBox(-1.3424F, -0.02F, -0.69F, 2.6847F, 12.6411F, 1.38F),
			PartPose.offsetAndRotation(6.6F, -19.4F, -14.0838F, -0.0131F, 0.0F, 1.5708F)
		);

		whorl.addOrReplaceChild(
			"stepA6",
			CubeListBuilder.create().texOffs(443, 1).addBox(-2.3488F, -0.02F, -1.5644F, 4.6976F, 12.3725F, 3.1288F),
			PartPose.offsetAndRotation(-6.0F, -19.4F, -12.9933F, -0.0162F, 0.0F, 1.1797F)
		);
		whorl.addOrReplaceChild(
			"cutA6",
			CubeListBuilder.create().texOffs(711, 1).addBox(-1.7788F, -0.02F, -0.74F, 3.5576F, 12.3725F, 1.48F),
			PartPose.offsetAndRotation(-6.0F, -19.4F, -13.5488F, -0.0162F, 0.0F, 1.1797F)
		);
		whorl.addOrReplaceChild(
			"trimA6",
			CubeListBuilder.create().texOffs(725, 1).addBox(-1.3188F, -0.02F, -0.69F, 2.6376F, 12.3725F, 1.38F),
			PartPose.offsetAndRotation(-6.0F, -19.4F, -14.2488F, -0.0162F, 0.0F, 1.1797F)
		);
		whorl.addOrReplaceChild(
			"nickA6",
			CubeListBuilder.create().texOffs(199, 83).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 7.1928F, 1.14F),
			PartPose.offsetAndRotation(-6.0F, -19.4F, -14.4488F, -0.0162F, 0.0F, 1.1797F)
		);

		whorl.addOrReplaceChild(
			"stepA7",
			CubeListBuilder.create().texOffs(737, 1).addBox(-2.3253F, -0.02F, -1.6733F, 4.6506F, 10.219F, 3.3466F),
			PartPose.offsetAndRotation(-17.4F, -14.7F, -13.0756F, -0.0232F, 0.0F, 0.6502F)
		);
		whorl.addOrReplaceChild(
			"cutA7",
			CubeListBuilder.create().texOffs(455, 68).addBox(-1.7553F, -0.02F, -0.74F, 3.5106F, 10.219F, 1.48F),
			PartPose.offsetAndRotation(-17.4F, -14.7F, -13.7488F, -0.0232F, 0.0F, 0.6502F)
		);
		whorl.addOrReplaceChild(
			"trimA7",
			CubeListBuilder.create().texOffs(469, 68).addBox(-1.2953F, -0.02F, -0.69F, 2.5906F, 10.219F, 1.38F),
			PartPose.offsetAndRotation(-17.4F, -14.7F, -14.4488F, -0.0232F, 0.0F, 0.6502F)
		);

		whorl.addOrReplaceChild(
			"stepA8",
			CubeListBuilder.create().texOffs(481, 68).addBox(-2.3018F, -0.02F, -1.8003F, 4.6035F, 8.2726F, 3.6006F),
			PartPose.offsetAndRotation(-23.56F, -6.6F, -13.1742F, -0.0331F, 0.0F, 0.0827F)
		);
		whorl.addOrReplaceChild(
			"cutA8",
			CubeListBuilder.create().texOffs(847, 68).addBox(-1.7318F, -0.02F, -0.74F, 3.4635F, 8.2726F, 1.48F),
			PartPose.offsetAndRotation(-23.56F, -6.6F, -13.9845F, -0.0331F, 0.0F, 0.0827F)
		);
		whorl.addOrReplaceChild(
			"trimA8",
			CubeListBuilder.create().texOffs(861, 68).addBox(-1.2718F, -0.02F, -0.69F, 2.5435F, 8.2726F, 1.38F),
			PartPose.offsetAndRotation(-23.56F, -6.6F, -14.6845F, -0.0331F, 0.0F, 0.0827F)
		);

		whorl.addOrReplaceChild(
			"stepA9",
			CubeListBuilder.create().texOffs(873, 68).addBox(-2.2782F, -0.02F, -1.9457F, 4.5565F, 6.9875F, 3.8913F),
			PartPose.offsetAndRotation(-24.24F, 1.6F, -13.2894F, -0.0445F, 0.0F, -0.6072F)
		);
		whorl.addOrReplaceChild(
			"cutA9",
			CubeListBuilder.create().texOffs(371, 83).addBox(-1.7082F, -0.02F, -0.74F, 3.4165F, 6.9875F, 1.48F),
			PartPose.offsetAndRotation(-24.24F, 1.6F, -14.2567F, -0.0445F, 0.0F, -0.6072F)
		);
		whorl.addOrReplaceChild(
			"trimA9",
			CubeListBuilder.create().texOffs(385, 83).addBox(-1.2482F, -0.02F, -0.69F, 2.4965F, 6.9875F, 1.38F),
			PartPose.offsetAndRotation(-24.24F, 1.6F, -14.9567F, -0.0445F, 0.0F, -0.6072F)
		);
		whorl.addOrReplaceChild(
			"nickA9",
			CubeListBuilder.create().texOffs(553, 141).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 4.0695F, 1.14F),
			PartPose.offsetAndRotation(-24.24F, 1.6F, -15.1567F, -0.0445F, 0.0F, -0.6072F)
		);

		// From here the step boxes are more than 4 deep (4.2195 at index 10), and the cut moves
		// out to −14.566. The pieces at each index still share one pivot and rotation, so a change
		// to this index's angle must be copied to all three boxes.
		whorl.addOrReplaceChild(
			"stepA10",
			CubeListBuilder.create().texOffs(501, 68).addBox(-2.2547F, -0.02F, -2.1098F, 4.5094F, 7.6507F, 4.2195F),
			PartPose.offsetAndRotation(-20.28F, 7.3F, -13.4215F, -0.0456F, 0.0F, -1.2357F)
		);
		whorl.addOrReplaceChild(
			"cutA10",
			CubeListBuilder.create().texOffs(207, 83).addBox(-1.6847F, -0.02F, -0.74F, 3.3694F, 7.6507F, 1.48F),
			PartPose.offsetAndRotation(-20.28F, 7.3F, -14.566F, -0.0456F, 0.0F, -1.2357F)
		);
		whorl.addOrReplaceChild(
			"trimA10",
			CubeListBuilder.create().texOffs(221, 83).addBox(-1.2247F, -0.02F, -0.69F, 2.4494F, 7.6507F, 1.38F),
			PartPose.offsetAndRotation(-20.28F, 7.3F, -15.266F, -0.0456F, 0.0F, -1.2357F)
		);

		whorl.addOrReplaceChild(
			"stepA11",
			CubeListBuilder.create().texOffs(613, 68).addBox(-2.2312F, -0.02F, -2.2929F, 4.4624F, 6.2342F, 4.5857F),
			PartPose.offsetAndRotation(-13.1F, 9.8F, -13.5708F, -0.0622F, 0.0F, -1.9243F)
		);
		whorl.addOrReplaceChild(
			"cutA11",
			CubeListBuilder.create().texOffs(371, 83).addBox(-1.6612F, -0.02F, -0.74F, 3.3224F, 6.2342F, 1.48F),
			PartPose.offsetAndRotation(-13.1F, 9.8F, -14.9131F, -0.0622F, 0.0F, -1.9243F)
		);
		whorl.addOrReplaceChild(
			"trimA11",
			CubeListBuilder.create().texOffs(385, 83).addBox(-1.2012F, -0.02F, -0.69F, 2.4024F, 6.2342F, 1.38F),
			PartPose.offsetAndRotation(-13.1F, 9.8F, -15.6131F, -0.0622F, 0.0F, -1.9243F)
		);

		whorl.addOrReplaceChild(
			"stepA12",
			CubeListBuilder.create().texOffs(613, 68).addBox(-2.2076F, -0.02F, -2.4952F, 4.4153F, 6.1509F, 4.9904F),
			PartPose.offsetAndRotation(-7.3F, 7.66F, -13.7376F, -0.0695F, 0.0F, -2.719F)
		);
		whorl.addOrReplaceChild(
			"cutA12",
			CubeListBuilder.create().texOffs(371, 83).addBox(-1.6376F, -0.02F, -0.74F, 3.2753F, 6.1509F, 1.48F),
			PartPose.offsetAndRotation(-7.3F, 7.66F, -15.2984F, -0.0695F, 0.0F, -2.719F)
		);
		whorl.addOrReplaceChild(
			"trimA12",
			CubeListBuilder.create().texOffs(385, 83).addBox(-1.1776F, -0.02F, -0.69F, 2.3553F, 6.1509F, 1.38F),
			PartPose.offsetAndRotation(-7.3F, 7.66F, -15.9984F, -0.0695F, 0.0F, -2.719F)
		);
		whorl.addOrReplaceChild(
			"nickA12",
			CubeListBuilder.create().texOffs(479, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 3.5843F, 1.14F),
			PartPose.offsetAndRotation(-7.3F, 7.66F, -16.1984F, -0.0695F, 0.0F, -2.719F)
		);

		// stepA13 and stepA14 share one texture offset and the same 4.3-wide, roughly 4.2- to
		// 4.5-long size. Their rotations differ sharply (2.7969 against 1.9488 rad) because the
		// chain turns tightly near its inner end, where pivots are only a few units apart.
		whorl.addOrReplaceChild(
			"stepA13",
			CubeListBuilder.create().texOffs(893, 68).addBox(-2.1841F, -0.02F, -2.7171F, 4.3682F, 4.2095F, 5.4341F),
			PartPose.offsetAndRotation(-4.8F, 2.1F, -13.922F, -0.1114F, 0.0F, 2.7969F)
		);
		whorl.addOrReplaceChild(
			"cutA13",
			CubeListBuilder.create().texOffs(561, 141).addBox(-1.6141F, -0.02F, -0.74F, 3.2282F, 4.2095F, 1.48F),
			PartPose.offsetAndRotation(-4.8F, 2.1F, -15.7225F, -0.1114F, 0.0F, 2.7969F)
		);
		whorl.addOrReplaceChild(
			"trimA13",
			CubeListBuilder.create().texOffs(575, 141).addBox(-1.1541F, -0.02F, -0.69F, 2.3082F, 4.2095F, 1.38F),
			PartPose.offsetAndRotation(-4.8F, 2.1F, -16.4225F, -0.1114F, 0.0F, 2.7969F)
		);

		whorl.addOrReplaceChild(
			"stepA14",
			CubeListBuilder.create().texOffs(893, 68).addBox(-2.1606F, -0.02F, -2.9587F, 4.3212F, 4.4586F, 5.9173F),
			PartPose.offsetAndRotation(-6.2F, -1.8F, -14.1245F, -0.1141F, 0.0F, 1.9488F)
		);
		whorl.addOrReplaceChild(
			"cutA14",
			CubeListBuilder.create().texOffs(561, 141).addBox(-1.5906F, -0.02F, -0.74F, 3.1812F, 4.4586F, 1.48F),
			PartPose.offsetAndRotation(-6.2F, -1.8F, -16.1858F, -0.1141F, 0.0F, 1.9488F)
		);
		whorl.addOrReplaceChild(
			"trimA14",
			CubeListBuilder.create().texOffs(575, 141).addBox(-1.1306F, -0.02F, -0.69F, 2.2612F, 4.4586F, 1.38F),
			PartPose.offsetAndRotation(-6.2F, -1.8F, -16.8858F, -0.1141F, 0.0F, 1.9488F)
		);

		whorl.addOrReplaceChild(
			"stepA15",
			CubeListBuilder.create().texOffs(917, 68).addBox(-2.1371F, -0.02F, -3.2202F, 4.2741F, 3.6344F, 6.4404F),
			PartPose.offsetAndRotation(-10.28F, -3.42F, -14.345F, -0.1517F, 0.0F, 1.0719F)
		);
		whorl.addOrReplaceChild(
			"cutA15",
			CubeListBuilder.create().texOffs(487, 174).addBox(-1.5671F, -0.02F, -0.74F, 3.1341F, 3.6344F, 1.48F),
			PartPose.offsetAndRotation(-10.28F, -3.42F, -16.6888F, -0.1517F, 0.0F, 1.0719F)
		);
		whorl.addOrReplaceChild(
			"trimA15",
			CubeListBuilder.create().texOffs(501, 174).addBox(-1.1071F, -0.02F, -0.69F, 2.2141F, 3.6344F, 1.38F),
			PartPose.offsetAndRotation(-10.28F, -3.42F, -17.3888F, -0.1517F, 0.0F, 1.0719F)
		);
		whorl.addOrReplaceChild(
			"nickA15",
			CubeListBuilder.create().texOffs(733, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 2.1247F, 1.14F),
			PartPose.offsetAndRotation(-10.28F, -3.42F, -17.5888F, -0.1517F, 0.0F, 1.0719F)
		);

		whorl.addOrReplaceChild(
			"stepA16",
			CubeListBuilder.create().texOffs(635, 68).addBox(-2.1135F, -0.02F, -3.5019F, 4.2271F, 3.3382F, 7.0037F),
			PartPose.offsetAndRotation(-13.4F, -1.72F, -14.5839F, -0.1779F, 0.0F, 0.0617F)
		);
		whorl.addOrReplaceChild(
			"cutA16",
			CubeListBuilder.create().texOffs(487, 174).addBox(-1.5435F, -0.02F, -0.74F, 3.0871F, 3.3382F, 1.48F),
			PartPose.offsetAndRotation(-13.4F, -1.72F, -17.2319F, -0.1779F, 0.0F, 0.0617F)
		);
		whorl.addOrReplaceChild(
			"trimA16",
			CubeListBuilder.create().texOffs(501, 174).addBox(-1.0835F, -0.02F, -0.69F, 2.1671F, 3.3382F, 1.38F),
			PartPose.offsetAndRotation(-13.4F, -1.72F, -17.9319F, -0.1779F, 0.0F, 0.0617F)
		);

		// stepA17 is the last link, and nothing starts at its end. From (−13.6, 1.52), turned
		// −1.2085 rad over 2.7647 units, it ends near (−11.02, 2.50). Extending the chain would
		// need a new pivot at that point, with a matching cut and trim at the same 0.7 spacing.
		whorl.addOrReplaceChild(
			"stepA17",
			CubeListBuilder.create().texOffs(943, 68).addBox(-2.09F, -0.02F, -3.8039F, 4.18F, 2.7647F, 7.6078F),
			PartPose.offsetAndRotation(-13.6F, 1.52F, -14.8413F, -0.2312F, 0.0F, -1.2085F)
		);
		whorl.addOrReplaceChild(
			"cutA17",
			CubeListBuilder.create().texOffs(741, 174).addBox(-1.52F, -0.02F, -0.74F, 3.04F, 2.7647F, 1.48F),
			PartPose.offsetAndRotation(-13.6F, 1.52F, -17.8155F, -0.2312F, 0.0F, -1.2085F)
		);
		whorl.addOrReplaceChild(
			"trimA17",
			CubeListBuilder.create().texOffs(755, 174).addBox(-1.06F, -0.02F, -0.69F, 2.12F, 2.7647F, 1.38F),
			PartPose.offsetAndRotation(-13.6F, 1.52F, -18.5155F, -0.2312F, 0.0F, -1.2085F)
		);

		// The B chain repeats the A chain on the +z face, at z from about 21.1 to 23.2. Every z
		// rotation is negated (stepA0 −2.1756, stepB0 2.1756) and the small x tilts become
		// positive, so the chain winds the opposite way. Segment lengths are about 0.512 of A's
		// (4.9381 / 9.6432), the same ratio the back skyline has to the front. The cut, trim and
		// nick spacings of 0.7 and 0.2 run along +z, and the 1.14 and 2.06 width margins are kept.
		whorl.addOrReplaceChild(
			"stepB0",
			CubeListBuilder.create().texOffs(585, 83).addBox(-2.13F, -0.02F, -1.1872F, 4.26F, 4.9381F, 2.3744F),
			PartPose.offsetAndRotation(-2.501F, 10.3446F, 21.1318F, 0.0141F, 0.0F, 2.1756F)
		);
		whorl.addOrReplaceChild(
			"cutB0",
			CubeListBuilder.create().texOffs(561, 141).addBox(-1.56F, -0.02F, -0.74F, 3.12F, 4.9381F, 1.48F),
			PartPose.offsetAndRotation(-2.501F, 10.3446F, 21.28F, 0.0141F, 0.0F, 2.1756F)
		);
		whorl.addOrReplaceChild(
			"trimB0",
			CubeListBuilder.create().texOffs(575, 141).addBox(-1.1F, -0.02F, -0.69F, 2.2F, 4.9381F, 1.38F),
			PartPose.offsetAndRotation(-2.501F, 10.3446F, 21.98F, 0.0141F, 0.0F, 2.1756F)
		);
		whorl.addOrReplaceChild(
			"nickB0",
			CubeListBuilder.create().texOffs(733, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 2.8809F, 1.14F),
			PartPose.offsetAndRotation(-2.501F, 10.3446F, 22.18F, 0.0141F, 0.0F, 2.1756F)
		);

		// The B steps chain end to end as well. stepB0 from (−2.501, 10.3446), turned 2.1756 rad
		// over 4.9381 units, ends near (−6.56, 7.54), beside stepB1's pivot at (−6.53, 7.56).
		whorl.addOrReplaceChild(
			"stepB1",
			CubeListBuilder.create().texOffs(585, 83).addBox(-2.1124F, -0.02F, -1.2217F, 4.2247F, 4.9091F, 2.4433F),
			PartPose.offsetAndRotation(-6.53F, 7.56F, 21.1635F, 0.0141F, 0.0F, 2.7436F)
		);
		whorl.addOrReplaceChild(
			"cutB1",
			CubeListBuilder.create().texOffs(561, 141).addBox(-1.5424F, -0.02F, -0.74F, 3.0847F, 4.9091F, 1.48F),
			PartPose.offsetAndRotation(-6.53F, 7.56F, 21.3489F, 0.0141F, 0.0F, 2.7436F)
		);
		whorl.addOrReplaceChild(
			"trimB1",
			CubeListBuilder.create().texOffs(575, 141).addBox(-1.0824F, -0.02F, -0.69F, 2.1647F, 4.9091F, 1.38F),
			PartPose.offsetAndRotation(-6.53F, 7.56F, 22.0489F, 0.0141F, 0.0F, 2.7436F)
		);

		// Three B values change linearly with the index. Pivot z rises 0.0317 per index (21.1318
		// at 0, 21.6705 at 17). Step depth rises 0.0689 (2.3744 to 3.5456), and step width falls
		// 0.0353 (4.26 to 3.66). An inserted segment has to fit all three progressions, or later
		// segments sit out of line.
		whorl.addOrReplaceChild(
			"stepB2",
			CubeListBuilder.create().texOffs(585, 83).addBox(-2.0947F, -0.02F, -1.2561F, 4.1894F, 4.9746F, 2.5122F),
			PartPose.offsetAndRotation(-8.417F, 3.072F, 21.1952F, 0.014F, 0.0F, -3.0172F)
		);
		whorl.addOrReplaceChild(
			"cutB2",
			CubeListBuilder.create().texOffs(561, 141).addBox(-1.5247F, -0.02F, -0.74F, 3.0494F, 4.9746F, 1.48F),
			PartPose.offsetAndRotation(-8.417F, 3.072F, 21.4178F, 0.014F, 0.0F, -3.0172F)
		);
		whorl.addOrReplaceChild(
			"trimB2",
			CubeListBuilder.create().texOffs(575, 141).addBox(-1.0647F, -0.02F, -0.69F, 2.1294F, 4.9746F, 1.38F),
			PartPose.offsetAndRotation(-8.417F, 3.072F, 22.1178F, 0.014F, 0.0F, -3.0172F)
		);

		whorl.addOrReplaceChild(
			"stepB3",
			CubeListBuilder.create().texOffs(397, 83).addBox(-2.0771F, -0.02F, -1.2906F, 4.1541F, 5.2726F, 2.5811F),
			PartPose.offsetAndRotation(-7.805F, -1.824F, 21.2269F, 0.0132F, 0.0F, -2.3217F)
		);
		whorl.addOrReplaceChild(
			"cutB3",
			CubeListBuilder.create().texOffs(603, 83).addBox(-1.5071F, -0.02F, -0.74F, 3.0141F, 5.2726F, 1.48F),
			PartPose.offsetAndRotation(-7.805F, -1.824F, 21.4867F, 0.0132F, 0.0F, -2.3217F)
		);
		whorl.addOrReplaceChild(
			"trimB3",
			CubeListBuilder.create().texOffs(617, 83).addBox(-1.0471F, -0.02F, -0.69F, 2.0941F, 5.2726F, 1.38F),
			PartPose.offsetAndRotation(-7.805F, -1.824F, 22.1867F, 0.0132F, 0.0F, -2.3217F)
		);
		// As on the A chain, the nick at this index sits 0.2 past its trim and is 0.92 wide. Every
		// nickB uses that 0.92 width, unlike the early A nicks.
		whorl.addOrReplaceChild(
			"nickB3",
			CubeListBuilder.create().texOffs(479, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 3.0749F, 1.14F),
			PartPose.offsetAndRotation(-7.805F, -1.824F, 22.3867F, 0.0132F, 0.0F, -2.3217F)
		);

		whorl.addOrReplaceChild(
			"stepB4",
			CubeListBuilder.create().texOffs(233, 83).addBox(-2.0594F, -0.02F, -1.325F, 4.1188F, 6.2019F, 2.65F),
			PartPose.offsetAndRotation(-3.98F, -5.394F, 21.2586F, 0.0112F, 0.0F, -1.9083F)
		);
		whorl.addOrReplaceChild(
			"cutB4",
			CubeListBuilder.create().texOffs(415, 83).addBox(-1.4894F, -0.02F, -0.74F, 2.9788F, 6.2019F, 1.48F),
			PartPose.offsetAndRotation(-3.98F, -5.394F, 21.5556F, 0.0112F, 0.0F, -1.9083F)
		);
		whorl.addOrReplaceChild(
			"trimB4",
			CubeListBuilder.create().texOffs(385, 83).addBox(-1.0294F, -0.02F, -0.69F, 2.0588F, 6.2019F, 1.38F),
			PartPose.offsetAndRotation(-3.98F, -5.394F, 22.2556F, 0.0112F, 0.0F, -1.9083F)
		);

		whorl.addOrReplaceChild(
			"stepB5",
			CubeListBuilder.create().texOffs(233, 83).addBox(-2.0418F, -0.02F, -1.3594F, 4.0835F, 6.4664F, 2.7189F),
			PartPose.offsetAndRotation(1.834F, -7.434F, 21.2902F, 0.0107F, 0.0F, -1.5708F)
		);
		whorl.addOrReplaceChild(
			"cutB5",
			CubeListBuilder.create().texOffs(415, 83).addBox(-1.4718F, -0.02F, -0.74F, 2.9435F, 6.4664F, 1.48F),
			PartPose.offsetAndRotation(1.834F, -7.434F, 21.6244F, 0.0107F, 0.0F, -1.5708F)
		);
		whorl.addOrReplaceChild(
			"trimB5",
			CubeListBuilder.create().texOffs(385, 83).addBox(-1.0118F, -0.02F, -0.69F, 2.0235F, 6.4664F, 1.38F),
			PartPose.offsetAndRotation(1.834F, -7.434F, 22.3244F, 0.0107F, 0.0F, -1.5708F)
		);

		whorl.addOrReplaceChild(
			"stepB6",
			CubeListBuilder.create().texOffs(233, 83).addBox(-2.0241F, -0.02F, -1.3939F, 4.0482F, 6.3291F, 2.7878F),
			PartPose.offsetAndRotation(8.26F, -7.434F, 21.3219F, 0.011F, 0.0F, -1.1797F)
		);
		whorl.addOrReplaceChild(
			"cutB6",
			CubeListBuilder.create().texOffs(415, 83).addBox(-1.4541F, -0.02F, -0.74F, 2.9082F, 6.3291F, 1.48F),
			PartPose.offsetAndRotation(8.26F, -7.434F, 21.6933F, 0.011F, 0.0F, -1.1797F)
		);
		whorl.addOrReplaceChild(
			"trimB6",
			CubeListBuilder.create().texOffs(427, 83).addBox(-0.9941F, -0.02F, -0.69F, 1.9882F, 6.3291F, 1.38F),
			PartPose.offsetAndRotation(8.26F, -7.434F, 22.3933F, 0.011F, 0.0F, -1.1797F)
		);
		whorl.addOrReplaceChild(
			"nickB6",
			CubeListBuilder.create().texOffs(479, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 3.6877F, 1.14F),
			PartPose.offsetAndRotation(8.26F, -7.434F, 22.5933F, 0.011F, 0.0F, -1.1797F)
		);

		whorl.addOrReplaceChild(
			"stepB7",
			CubeListBuilder.create().texOffs(397, 83).addBox(-2.0065F, -0.02F, -1.4283F, 4.0129F, 5.2303F, 2.8567F),
			PartPose.offsetAndRotation(14.074F, -5.037F, 21.3536F, 0.0133F, 0.0F, -0.6502F)
		);
		whorl.addOrReplaceChild(
			"cutB7",
			CubeListBuilder.create().texOffs(629, 83).addBox(-1.4365F, -0.02F, -0.74F, 2.8729F, 5.2303F, 1.48F),
			PartPose.offsetAndRotation(14.074F, -5.037F, 21.7622F, 0.0133F, 0.0F, -0.6502F)
		);
		whorl.addOrReplaceChild(
			"trimB7",
			CubeListBuilder.create().texOffs(641, 83).addBox(-0.9765F, -0.02F, -0.69F, 1.9529F, 5.2303F, 1.38F),
			PartPose.offsetAndRotation(14.074F, -5.037F, 22.4622F, 0.0133F, 0.0F, -0.6502F)
		);

		whorl.addOrReplaceChild(
			"stepB8",
			CubeListBuilder.create().texOffs(651, 83).addBox(-1.9888F, -0.02F, -1.4628F, 3.9776F, 4.2369F, 2.9256F),
			PartPose.offsetAndRotation(17.2156F, -0.906F, 21.3853F, 0.0164F, 0.0F, -0.0827F)
		);
		whorl.addOrReplaceChild(
			"cutB8",
			CubeListBuilder.create().texOffs(587, 141).addBox(-1.4188F, -0.02F, -0.74F, 2.8376F, 4.2369F, 1.48F),
			PartPose.offsetAndRotation(17.2156F, -0.906F, 21.8311F, 0.0164F, 0.0F, -0.0827F)
		);
		whorl.addOrReplaceChild(
			"trimB8",
			CubeListBuilder.create().texOffs(599, 141).addBox(-0.9588F, -0.02F, -0.69F, 1.9176F, 4.2369F, 1.38F),
			PartPose.offsetAndRotation(17.2156F, -0.906F, 22.5311F, 0.0164F, 0.0F, -0.0827F)
		);

		whorl.addOrReplaceChild(
			"stepB9",
			CubeListBuilder.create().texOffs(609, 141).addBox(-1.9712F, -0.02F, -1.4972F, 3.9424F, 3.5804F, 2.9944F),
			PartPose.offsetAndRotation(17.5624F, 3.276F, 21.417F, 0.0195F, 0.0F, 0.6072F)
		);
		whorl.addOrReplaceChild(
			"cutB9",
			CubeListBuilder.create().texOffs(513, 174).addBox(-1.4012F, -0.02F, -0.74F, 2.8024F, 3.5804F, 1.48F),
			PartPose.offsetAndRotation(17.5624F, 3.276F, 21.9F, 0.0195F, 0.0F, 0.6072F)
		);
		whorl.addOrReplaceChild(
			"trimB9",
			CubeListBuilder.create().texOffs(525, 174).addBox(-0.9412F, -0.02F, -0.69F, 1.8824F, 3.5804F, 1.38F),
			PartPose.offsetAndRotation(17.5624F, 3.276F, 22.6F, 0.0195F, 0.0F, 0.6072F)
		);
		whorl.addOrReplaceChild(
			"nickB9",
			CubeListBuilder.create().texOffs(733, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 2.0934F, 1.14F),
			PartPose.offsetAndRotation(17.5624F, 3.276F, 22.8F, 0.0195F, 0.0F, 0.6072F)
		);

		whorl.addOrReplaceChild(
			"stepB10",
			CubeListBuilder.create().texOffs(667, 83).addBox(-1.9535F, -0.02F, -1.5317F, 3.9071F, 3.918F, 3.0633F),
			PartPose.offsetAndRotation(15.5428F, 6.183F, 21.4487F, 0.0178F, 0.0F, 1.2357F)
		);
		whorl.addOrReplaceChild(
			"cutB10",
			CubeListBuilder.create().texOffs(513, 174).addBox(-1.3835F, -0.02F, -0.74F, 2.7671F, 3.918F, 1.48F),
			PartPose.offsetAndRotation(15.5428F, 6.183F, 21.9689F, 0.0178F, 0.0F, 1.2357F)
		);
		whorl.addOrReplaceChild(
			"trimB10",
			CubeListBuilder.create().texOffs(525, 174).addBox(-0.9235F, -0.02F, -0.69F, 1.8471F, 3.918F, 1.38F),
			PartPose.offsetAndRotation(15.5428F, 6.183F, 22.6689F, 0.0178F, 0.0F, 1.2357F)
		);

		whorl.addOrReplaceChild(
			"stepB11",
			CubeListBuilder.create().texOffs(667, 83).addBox(-1.9359F, -0.02F, -1.5661F, 3.8718F, 3.1937F, 3.1322F),
			PartPose.offsetAndRotation(11.881F, 7.458F, 21.4804F, 0.0218F, 0.0F, 1.9243F)
		);
		whorl.addOrReplaceChild(
			"cutB11",
			CubeListBuilder.create().texOffs(513, 174).addBox(-1.3659F, -0.02F, -0.74F, 2.7318F, 3.1937F, 1.48F),
			PartPose.offsetAndRotation(11.881F, 7.458F, 22.0378F, 0.0218F, 0.0F, 1.9243F)
		);
		whorl.addOrReplaceChild(
			"trimB11",
			CubeListBuilder.create().texOffs(525, 174).addBox(-0.9059F, -0.02F, -0.69F, 1.8118F, 3.1937F, 1.38F),
			PartPose.offsetAndRotation(11.881F, 7.458F, 22.7378F, 0.0218F, 0.0F, 1.9243F)
		);

		whorl.addOrReplaceChild(
			"stepB12",
			CubeListBuilder.create().texOffs(667, 83).addBox(-1.9182F, -0.02F, -1.6006F, 3.8365F, 3.1498F, 3.2011F),
			PartPose.offsetAndRotation(8.923F, 6.3666F, 21.5121F, 0.0222F, 0.0F, 2.719F)
		);
		whorl.addOrReplaceChild(
			"cutB12",
			CubeListBuilder.create().texOffs(513, 174).addBox(-1.3482F, -0.02F, -0.74F, 2.6965F, 3.1498F, 1.48F),
			PartPose.offsetAndRotation(8.923F, 6.3666F, 22.1067F, 0.0222F, 0.0F, 2.719F)
		);
		whorl.addOrReplaceChild(
			"trimB12",
			CubeListBuilder.create().texOffs(525, 174).addBox(-0.8882F, -0.02F, -0.69F, 1.7765F, 3.1498F, 1.38F),
			PartPose.offsetAndRotation(8.923F, 6.3666F, 22.8067F, 0.0222F, 0.0F, 2.719F)
		);
		// nickB12 and nickB15 share a texture offset, and at 1.8437 and 1.0918 long they are the
		// shortest nicks on either chain. The B segments shrink toward the chain's inner end just
		// as the A segments do.
		whorl.addOrReplaceChild(
			"nickB12",
			CubeListBuilder.create().texOffs(911, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 1.8437F, 1.14F),
			PartPose.offsetAndRotation(8.923F, 6.3666F, 23.0067F, 0.0222F, 0.0F, 2.719F)
		);

		whorl.addOrReplaceChild(
			"stepB13",
			CubeListBuilder.create().texOffs(625, 141).addBox(-1.9006F, -0.02F, -1.635F, 3.8012F, 2.1544F, 3.27F),
			PartPose.offsetAndRotation(7.648F, 3.531F, 21.5438F, 0.0326F, 0.0F, -2.7969F)
		);
		whorl.addOrReplaceChild(
			"cutB13",
			CubeListBuilder.create().texOffs(767, 174).addBox(-1.3306F, -0.02F, -0.74F, 2.6612F, 2.1544F, 1.48F),
			PartPose.offsetAndRotation(7.648F, 3.531F, 22.1756F, 0.0326F, 0.0F, -2.7969F)
		);
		whorl.addOrReplaceChild(
			"trimB13",
			CubeListBuilder.create().texOffs(779, 174).addBox(-0.8706F, -0.02F, -0.69F, 1.7412F, 2.1544F, 1.38F),
			PartPose.offsetAndRotation(7.648F, 3.531F, 22.8756F, 0.0326F, 0.0F, -2.7969F)
		);

		whorl.addOrReplaceChild(
			"stepB14",
			CubeListBuilder.create().texOffs(625, 141).addBox(-1.8829F, -0.02F, -1.6694F, 3.7659F, 2.2799F, 3.3389F),
			PartPose.offsetAndRotation(8.362F, 1.542F, 21.5754F, 0.0308F, 0.0F, -1.9488F)
		);
		whorl.addOrReplaceChild(
			"cutB14",
			CubeListBuilder.create().texOffs(767, 174).addBox(-1.3129F, -0.02F, -0.74F, 2.6259F, 2.2799F, 1.48F),
			PartPose.offsetAndRotation(8.362F, 1.542F, 22.2444F, 0.0308F, 0.0F, -1.9488F)
		);
		whorl.addOrReplaceChild(
			"trimB14",
			CubeListBuilder.create().texOffs(779, 174).addBox(-0.8529F, -0.02F, -0.69F, 1.7059F, 2.2799F, 1.38F),
			PartPose.offsetAndRotation(8.362F, 1.542F, 22.9444F, 0.0308F, 0.0F, -1.9488F)
		);

		whorl.addOrReplaceChild(
			"stepB15",
			CubeListBuilder.create().texOffs(535, 174).addBox(-1.8653F, -0.02F, -1.7039F, 3.7306F, 1.8534F, 3.4078F),
			PartPose.offsetAndRotation(10.4428F, 0.7158F, 21.6071F, 0.038F, 0.0F, -1.0719F)
		);
		whorl.addOrReplaceChild(
			"cutB15",
			CubeListBuilder.create().texOffs(919, 174).addBox(-1.2953F, -0.02F, -0.74F, 2.5906F, 1.8534F, 1.48F),
			PartPose.offsetAndRotation(10.4428F, 0.7158F, 22.3133F, 0.038F, 0.0F, -1.0719F)
		);
		whorl.addOrReplaceChild(
			"trimB15",
			CubeListBuilder.create().texOffs(931, 174).addBox(-0.8353F, -0.02F, -0.69F, 1.6706F, 1.8534F, 1.38F),
			PartPose.offsetAndRotation(10.4428F, 0.7158F, 23.0133F, 0.038F, 0.0F, -1.0719F)
		);
		whorl.addOrReplaceChild(
			"nickB15",
			CubeListBuilder.create().texOffs(911, 174).addBox(-0.46F, -0.02F, -0.57F, 0.92F, 1.0918F, 1.14F),
			PartPose.offsetAndRotation(10.4428F, 0.7158F, 23.2133F, 0.038F, 0.0F, -1.0719F)
		);

		whorl.addOrReplaceChild(
			"stepB16",
			CubeListBuilder.create().texOffs(535, 174).addBox(-1.8476F, -0.02F, -1.7383F, 3.6953F, 1.697F, 3.4767F),
			PartPose.offsetAndRotation(12.034F, 1.5828F, 21.6388F, 0.0416F, 0.0F, -0.0617F)
		);
		whorl.addOrReplaceChild(
			"cutB16",
			CubeListBuilder.create().texOffs(919, 174).addBox(-1.2776F, -0.02F, -0.74F, 2.5553F, 1.697F, 1.48F),
			PartPose.offsetAndRotation(12.034F, 1.5828F, 22.3822F, 0.0416F, 0.0F, -0.0617F)
		);
		whorl.addOrReplaceChild(
			"trimB16",
			CubeListBuilder.create().texOffs(931, 174).addBox(-0.8176F, -0.02F, -0.69F, 1.6353F, 1.697F, 1.38F),
			PartPose.offsetAndRotation(12.034F, 1.5828F, 23.0822F, 0.0416F, 0.0F, -0.0617F)
		);

		whorl.addOrReplaceChild(
			"stepB17",
			CubeListBuilder.create().texOffs(535, 174).addBox(-1.83F, -0.02F, -1.7728F, 3.66F, 1.3944F, 3.5456F),
			PartPose.offsetAndRotation(12.136F, 3.2352F, 21.6705F, 0.0509F, 0.0F, 1.2085F)
		);
		whorl.addOrReplaceChild(
			"cutB17",
			CubeListBuilder.create().texOffs(919, 174).addBox(-1.26F, -0.02F, -0.74F, 2.52F, 1.3944F, 1.48F),
			PartPose.offsetAndRotation(12.136F, 3.2352F, 22.4511F, 0.0509F, 0.0F, 1.2085F)
		);
		whorl.addOrReplaceChild(
			"trimB17",
			CubeListBuilder.create().texOffs(931, 174).addBox(-0.8F, -0.02F, -0.69F, 1.6F, 1.3944F, 1.38F),
			PartPose.offsetAndRotation(12.136F, 3.2352F, 23.1511F, 0.0509F, 0.0F, 1.2085F)
		);

		// The five front skyline threads join six small cross markers at z = −13.3 in the whorl's
		// box list. Each marker is a horizontal bar, a vertical bar of equal length, and a center
		// square 0.32 times that length, all centered on one point. The square stands 0.07 proud
		// of the bars on each face. Each thread runs from one marker center to the next:
		// skyline0x0 from (−17.3, −10.2), at −1.3087 rad over 8.53 units, ends near (−9.06,
		// −7.99), the second marker's center (−9.1, −8.0).
		whorl.addOrReplaceChild(
			"skyline0x0",
			CubeListBuilder.create().texOffs(251, 83).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 8.53F, 0.44F),
			PartPose.offsetAndRotation(-17.3F, -10.2F, -13.06F, 0.0F, 0.0F, -1.3087F)
		);
		// The thread boxes are 0.44 deep around z = −13.06 (−13.28 to −12.84), which lies inside
		// the markers' bars at −13.3 to −12.8. The threads therefore sit within the bar thickness
		// rather than in front of it. Moving a marker in the box list means moving this thread's
		// pivot and recomputing the previous thread's length and angle.
		whorl.addOrReplaceChild(
			"skyline0x1",
			CubeListBuilder.create().texOffs(437, 83).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 7.7332F, 0.44F),
			PartPose.offsetAndRotation(-9.1F, -8.0F, -13.06F, 0.0F, 0.0F, -2.2512F)
		);
		whorl.addOrReplaceChild(
			"skyline0x2",
			CubeListBuilder.create().texOffs(251, 83).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 8.2707F, 0.44F),
			PartPose.offsetAndRotation(-3.12F, -12.84F, -13.06F, 0.0F, 0.0F, -1.2952F)
		);
		whorl.addOrReplaceChild(
			"skyline0x3",
			CubeListBuilder.create().texOffs(685, 83).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 6.57F, 0.44F),
			PartPose.offsetAndRotation(4.8F, -10.6F, -13.06F, 0.0F, 0.0F, -0.5693F)
		);
		// The last front thread runs from (8.32, −5.1), at −2.1058 rad over 7.6889 units, to near
		// (14.94, −9.02). That is the sixth marker's center (14.9, −9.0), so no thread starts
		// there.
		whorl.addOrReplaceChild(
			"skyline0x4",
			CubeListBuilder.create().texOffs(437, 83).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 7.6889F, 0.44F),
			PartPose.offsetAndRotation(8.32F, -5.1F, -13.06F, 0.0F, 0.0F, -2.1058F)
		);

		// The back threads repeat the front ones at z = 21.64, with z rotations negated and
		// lengths about 0.51 as long (4.3699 / 8.53). They join the six markers built at z = 21.4
		// in the same way. skyline1x0 starts at (14.023, −2.742), the first back marker's center.
		// It ends near (9.80, −1.61), beside skyline1x1's pivot at (9.841, −1.62).
		whorl.addOrReplaceChild(
			"skyline1x0",
			CubeListBuilder.create().texOffs(553, 174).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 4.3699F, 0.44F),
			PartPose.offsetAndRotation(14.023F, -2.742F, 21.64F, 0.0F, 0.0F, 1.3087F)
		);
		whorl.addOrReplaceChild(
			"skyline1x1",
			CubeListBuilder.create().texOffs(789, 174).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 3.9636F, 0.44F),
			PartPose.offsetAndRotation(9.841F, -1.62F, 21.64F, 0.0F, 0.0F, 2.2512F)
		);
		whorl.addOrReplaceChild(
			"skyline1x2",
			CubeListBuilder.create().texOffs(553, 174).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 4.2376F, 0.44F),
			PartPose.offsetAndRotation(6.7912F, -4.0884F, 21.64F, 0.0F, 0.0F, 1.2952F)
		);
		whorl.addOrReplaceChild(
			"skyline1x3",
			CubeListBuilder.create().texOffs(789, 174).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 3.3703F, 0.44F),
			PartPose.offsetAndRotation(2.752F, -2.946F, 21.64F, 0.0F, 0.0F, 0.5693F)
		);
		whorl.addOrReplaceChild(
			"skyline1x4",
			CubeListBuilder.create().texOffs(789, 174).addBox(-0.21F, -0.02F, -0.22F, 0.42F, 3.941F, 0.44F),
			PartPose.offsetAndRotation(0.9568F, -0.141F, 21.64F, 0.0F, 0.0F, 2.1058F)
		);

		// lip hangs from shell, not whorl, so it ignores whorl's 0.56 yaw and 0.1 roll. Its own
		// yaw of 0.08 and roll of −0.05 are the only turns it adds to shell's. Its first three
		// boxes are centered on x = 0 (30.6, 28.8 and 26.4 wide), and each sits further toward −z
		// than the one before.
		shell.addOrReplaceChild(
			"lip",
			CubeListBuilder.create()
				.texOffs(563, 1).addBox(-15.3F, -5.5F, -1.1F, 30.6F, 6.9F, 8.4F)
				.texOffs(663, 68).addBox(-14.4F, -4.2F, -1.4F, 28.8F, 4.5F, 7.0F)
				.texOffs(795, 174).addBox(-13.2F, -3.7F, -2.32F, 26.4F, 1.94F, 2.6F)
				.texOffs(947, 174).addBox(-10.6F, -2.86F, -2.88F, 1.5F, 1.24F, 1.3F)
				.texOffs(947, 174).addBox(10.2F, -2.86F, -2.88F, 1.5F, 1.24F, 1.3F),
			PartPose.offsetAndRotation(0.0F, 5.0F, -22.6F, 0.0F, 0.08F, -0.05F)
		);

		// head is 16.2 up and 14.8 toward −z from frame. All four of its boxes are centered on x =
		// 0: 20 wide from −10, 17.8 from −8.9, 13.6 from −6.8 and 4.6 from −2.3. Both eyes, both
		// jaws and both jaw tips are its children, so turning head carries all six.
		PartDefinition head = frame.addOrReplaceChild(
			"head",
			CubeListBuilder.create()
				.texOffs(175, 1).addBox(-10.0F, -4.2F, -8.2F, 20.0F, 8.5F, 14.7F)
				.texOffs(1, 83).addBox(-8.9F, -5.6F, -8.98F, 17.8F, 1.7F, 9.0F)
				.texOffs(957, 174).addBox(-6.8F, -5.2F, -9.5F, 13.6F, 1.0F, 2.2F)
				.texOffs(57, 83).addBox(-2.3F, -3.04F, -9.72F, 4.6F, 6.56F, 3.12F),
			PartPose.offsetAndRotation(0.0F, -16.2F, -14.8F, 0.0F, 0.0F, 0.0F)
		);

		// The three eyeL boxes step outward along −z, each smaller than the last, with front faces
		// at −1.1, −1.68 and −1.82. Each outer box therefore sits on the face of the one behind
		// it.
		head.addOrReplaceChild(
			"eyeL",
			CubeListBuilder.create()
				.texOffs(691, 83).addBox(-2.7F, -2.34F, -1.1F, 5.4F, 4.7F, 2.4F)
				.texOffs(559, 174).addBox(-1.64F, -1.64F, -1.68F, 3.3F, 3.3F, 1.04F)
				.texOffs(993, 174).addBox(-0.16F, -1.32F, -1.82F, 0.96F, 2.16F, 0.3F),
			PartPose.offsetAndRotation(5.5F, -1.8F, -8.74F, 0.0F, 0.0F, 0.0F)
		);
		// jawL and jawR share one box and x tilt (−0.4939), with x offset and z rotation negated,
		// which mirrors the pair across x = 0. The jaw tips follow the same rule. Each tip's z
		// rotation has the opposite sign to its own jaw's (0.8506 against −0.2847 on the left).
		head.addOrReplaceChild(
			"jawL",
			CubeListBuilder.create().texOffs(443, 83).addBox(-1.45F, -0.02F, -1.55F, 2.9F, 4.8918F, 3.1F),
			PartPose.offsetAndRotation(4.8F, 2.0F, -7.0F, -0.4939F, 0.0F, -0.2847F)
		);
		head.addOrReplaceChild(
			"jawtipL",
			CubeListBuilder.create().texOffs(573, 174).addBox(-1.03F, -0.02F, -0.95F, 2.06F, 3.5803F, 1.9F),
			PartPose.offsetAndRotation(6.0F, 5.94F, -9.3F, -0.6491F, 0.0F, 0.8506F)
		);
		// eyeR reuses eyeL's first two boxes exactly and its x offset is negated. Its third box
		// spans x −0.64 to 0.32, while eyeL's spans −0.16 to 0.8, so that box is shifted rather
		// than reflected.
		head.addOrReplaceChild(
			"eyeR",
			CubeListBuilder.create()
				.texOffs(691, 83).addBox(-2.7F, -2.34F, -1.1F, 5.4F, 4.7F, 2.4F)
				.texOffs(559, 174).addBox(-1.64F, -1.64F, -1.68F, 3.3F, 3.3F, 1.04F)
				.texOffs(993, 174).addBox(-0.64F, -1.32F, -1.82F, 0.96F, 2.16F, 0.3F),
			PartPose.offsetAndRotation(-5.5F, -1.8F, -8.74F, 0.0F, 0.0F, 0.0F)
		);
		head.addOrReplaceChild(
			"jawR",
			CubeListBuilder.create().texOffs(443, 83).addBox(-1.45F, -0.02F, -1.55F, 2.9F, 4.8918F, 3.1F),
			PartPose.offsetAndRotation(-4.8F, 2.0F, -7.0F, -0.4939F, 0.0F, 0.2847F)
		);
		head.addOrReplaceChild(
			"jawtipR",
			CubeListBuilder.create().texOffs(573, 174).addBox(-1.03F, -0.02F, -0.95F, 2.06F, 3.5803F, 1.9F),
			PartPose.offsetAndRotation(-6.0F, 5.94F, -9.3F, -0.6491F, 0.0F, -0.8506F)
		);

		// hingeL and hingeR are a mirror pair hanging straight from frame, each 15.45 long along
		// its local +y. The x tilt of 0.2719 comes first, then the z rotation of ∓2.8407. That z
		// rotation alone turns local +y to about (±0.30, −0.95), so each hinge points mostly up
		// and slightly outward.
		frame.addOrReplaceChild(
			"hingeL",
			CubeListBuilder.create().texOffs(271, 1).addBox(-2.2F, -0.02F, -2.55F, 4.4F, 15.4534F, 5.1F),
			PartPose.offsetAndRotation(8.3F, -13.92F, 8.1F, 0.2719F, 0.0F, -2.8407F)
		);
		frame.addOrReplaceChild(
			"hingeR",
			CubeListBuilder.create().texOffs(271, 1).addBox(-2.2F, -0.02F, -2.55F, 4.4F, 15.4534F, 5.1F),
			PartPose.offsetAndRotation(-8.3F, -13.92F, 8.1F, 0.2719F, 0.0F, 2.8407F)
		);

		// core is a rod along x, 21.2 long and 6.2 square, placed 24 up and 7 toward −z from
		// frame. Two collars sit near each end in mirror pairs: 8.5 to 10.9 against −10.9 to −8.5,
		// and 8.3 to 11.1 against −11.1 to −8.3. All 59 turn parts are its children, so rotating
		// core about x spins the rod and the coil together.
		PartDefinition core = frame.addOrReplaceChild(
			"core",
			CubeListBuilder.create()
				.texOffs(867, 1).addBox(-10.6F, -3.1F, -3.1F, 21.2F, 6.2F, 6.2F)
				.texOffs(395, 1).addBox(8.5F, -4.74F, -4.76F, 2.4F, 9.48F, 9.52F)
				.texOffs(463, 1).addBox(8.3F, -2.8F, -5.3F, 2.8F, 5.6F, 10.6F)
				.texOffs(395, 1).addBox(-10.9F, -4.74F, -4.76F, 2.4F, 9.48F, 9.52F)
				.texOffs(463, 1).addBox(-11.1F, -2.8F, -5.3F, 2.8F, 5.6F, 10.6F),
			PartPose.offsetAndRotation(0.0F, -24.0F, -7.0F, 0.0F, 0.0F, 0.0F)
		);

		// turn0 to turn58 use one identical box and step about 0.2915 along x, from −8.6 to
		// 8.3085. Their y and z positions circle the rod at a radius of about 4.04, for example
		// √(1.9369² + 3.5454²) ≈ 4.04, outside the rod's 3.1 half-width, so together they wind a
		// helix. Each box points toward the next pivot. Applying turn0's x turn of −0.7961 and
		// then its z turn of −0.1722 gives a direction of about (0.12, 0.69, −0.71), matching the
		// step to turn1.
		core.addOrReplaceChild(
			"turn0",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-8.6F, 1.9369F, 3.5454F, -0.7961F, 0.0F, -0.1722F)
		);
		// Keeping the coil intact needs three things together: the 0.2915 x step, the 4.04 radius,
		// and angles aimed at the next pivot. A single turn moved off the circle leaves one gap
		// before it and one after it. The 2.47 box length is slightly longer than the roughly 2.43
		// gap between pivots, so neighbours overlap a little.
		core.addOrReplaceChild(
			"turn1",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-8.3085F, 3.6133F, 1.8072F, -1.3708F, 0.0F, -0.6476F)
		);
		core.addOrReplaceChild(
			"turn2",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-8.0169F, 3.9986F, -0.5767F, -1.1092F, 0.0F, -2.8691F)
		);
		core.addOrReplaceChild(
			"turn3",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-7.7254F, 2.9553F, -2.7546F, -0.5129F, 0.0F, -3.0036F)
		);
		core.addOrReplaceChild(
			"turn4",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-7.4339F, 0.8561F, -3.9483F, 0.0893F, 0.0F, -3.021F)
		);
		core.addOrReplaceChild(
			"turn5",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-7.1424F, -1.549F, -3.7312F, 0.691F, 0.0F, -2.9854F)
		);
		core.addOrReplaceChild(
			"turn6",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-6.8508F, -3.4007F, -2.181F, 1.2788F, 0.0F, -2.7121F)
		);
		core.addOrReplaceChild(
			"turn7",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-6.5593F, -4.0373F, 0.1484F, 1.2107F, 0.0F, -0.3471F)
		);
		core.addOrReplaceChild(
			"turn8",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-6.2678F, -3.2314F, 2.4249F, 0.6183F, 0.0F, -0.1476F)
		);
		core.addOrReplaceChild(
			"turn9",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-5.9763F, -1.2709F, 3.8349F, 0.0164F, 0.0F, -0.1202F)
		);
		core.addOrReplaceChild(
			"turn10",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-5.6847F, 1.1437F, 3.8747F, -0.5857F, 0.0F, -0.1443F)
		);
		core.addOrReplaceChild(
			"turn11",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-5.3932F, 3.1496F, 2.5302F, -1.1795F, 0.0F, -0.3197F)
		);
		core.addOrReplaceChild(
			"turn12",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-5.1017F, 4.0302F, 0.2815F, -1.3085F, 0.0F, -2.6612F)
		);
		core.addOrReplaceChild(
			"turn13",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-4.8102F, 3.4708F, -2.0677F, -0.7236F, 0.0F, -2.981F)
		);
		core.addOrReplaceChild(
			"turn14",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-4.5186F, 1.6713F, -3.6781F, -0.1221F, 0.0F, -3.0205F)
		);
		core.addOrReplaceChild(
			"turn15",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-4.2271F, -0.7253F, -3.9744F, 0.4802F, 0.0F, -3.006F)
		);
		core.addOrReplaceChild(
			"turn16",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-3.9356F, -2.8628F, -2.8506F, 1.0774F, 0.0F, -2.8858F)
		);
		core.addOrReplaceChild(
			"turn17",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-3.6441F, -3.9774F, -0.7083F, 1.396F, 0.0F, -0.7603F)
		);
		// Where the helix passes straight over the rod, the x tilt nears its largest values
		// (0.8286 here, 1.396 on turn17). Its pivot z then changes sign from one turn to the next,
		// as the coil crosses from one side of the rod to the other.
		core.addOrReplaceChild(
			"turn18",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-3.3525F, -3.6709F, 1.687F, 0.8286F, 0.0F, -0.1783F)
		);
		core.addOrReplaceChild(
			"turn19",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-3.061F, -2.0528F, 3.4796F, 0.2278F, 0.0F, -0.1233F)
		);
		core.addOrReplaceChild(
			"turn20",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-2.7695F, 0.2988F, 4.0289F, -0.3747F, 0.0F, -0.1291F)
		);
		core.addOrReplaceChild(
			"turn21",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-2.478F, 2.5436F, 3.1387F, -0.9738F, 0.0F, -0.2148F)
		);
		core.addOrReplaceChild(
			"turn22",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-2.1864F, 3.8796F, 1.1271F, -1.4489F, 0.0F, -1.7412F)
		);
		core.addOrReplaceChild(
			"turn23",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-1.8949F, 3.8294F, -1.2873F, -0.9331F, 0.0F, -2.9389F)
		);
		core.addOrReplaceChild(
			"turn24",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-1.6034F, 2.411F, -3.2417F, -0.3335F, 0.0F, -3.0144F)
		);
		core.addOrReplaceChild(
			"turn25",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-1.3119F, 0.1312F, -4.0379F, 0.269F, 0.0F, -3.0169F)
		);
		core.addOrReplaceChild(
			"turn26",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-1.0203F, -2.1956F, -3.3913F, 0.8694F, 0.0F, -2.9548F)
		);
		core.addOrReplaceChild(
			"turn27",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-0.7288F, -3.7378F, -1.5331F, 1.4233F, 0.0F, -2.1877F)
		);
		core.addOrReplaceChild(
			"turn28",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-0.4373F, -3.9446F, 0.8729F, 1.0371F, 0.0F, -0.2378F)
		);
		core.addOrReplaceChild(
			"turn29",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(-0.1458F, -2.7419F, 2.967F, 0.4391F, 0.0F, -0.1328F)
		);
		core.addOrReplaceChild(
			"turn30",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(0.1458F, -0.5596F, 4.0011F, -0.1633F, 0.0F, -0.1218F)
		);
		core.addOrReplaceChild(
			"turn31",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(0.4373F, 1.8226F, 3.6055F, -0.7646F, 0.0F, -0.1668F)
		);
		core.addOrReplaceChild(
			"turn32",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(0.7288F, 3.5537F, 1.9217F, -1.3445F, 0.0F, -0.5636F)
		);
		core.addOrReplaceChild(
			"turn33",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(1.0203F, 4.015F, -0.4487F, -1.1399F, 0.0F, -2.8506F)
		);
		core.addOrReplaceChild(
			"turn34",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(1.3119F, 3.0418F, -2.6588F, -0.5446F, 0.0F, -3.001F)
		);
		core.addOrReplaceChild(
			"turn35",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(1.6034F, 0.9817F, -3.9189F, 0.0576F, 0.0F, -3.0213F)
		);
		core.addOrReplaceChild(
			"turn36",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(1.8949F, -1.4291F, -3.7788F, 0.6594F, 0.0F, -2.9894F)
		);
		core.addOrReplaceChild(
			"turn37",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(2.1864F, -3.3293F, -2.2886F, 1.2495F, 0.0F, -2.7523F)
		);
		core.addOrReplaceChild(
			"turn38",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(2.478F, -4.04F, 0.0194F, 1.2406F, 0.0F, -0.3786F)
		);
		core.addOrReplaceChild(
			"turn39",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(2.7695F, -3.3072F, 2.3204F, 0.6499F, 0.0F, -0.1511F)
		);
		core.addOrReplaceChild(
			"turn40",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(3.061F, -1.3927F, 3.7923F, 0.0481F, 0.0F, -0.1203F)
		);
		core.addOrReplaceChild(
			"turn41",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(3.3525F, 1.0193F, 3.9093F, -0.5541F, 0.0F, -0.1414F)
		);
		core.addOrReplaceChild(
			"turn42",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(3.6441F, 3.0672F, 2.6295F, -1.1491F, 0.0F, -0.2972F)
		);
		core.addOrReplaceChild(
			"turn43",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(3.9356F, 4.0191F, 0.4101F, -1.3363F, 0.0F, -2.5995F)
		);
		core.addOrReplaceChild(
			"turn44",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(4.2271F, 3.5351F, -1.9557F, -0.7551F, 0.0F, -2.9763F)
		);
		core.addOrReplaceChild(
			"turn45",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(4.5186F, 1.7879F, -3.6228F, -0.1538F, 0.0F, -3.02F)
		);
		core.addOrReplaceChild(
			"turn46",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(4.8102F, -0.598F, -3.9955F, 0.4486F, 0.0F, -3.0082F)
		);
		core.addOrReplaceChild(
			"turn47",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(5.1017F, -2.7703F, -2.9406F, 1.0464F, 0.0F, -2.8999F)
		);
		core.addOrReplaceChild(
			"turn48",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(5.3932F, -3.9528F, -0.835F, 1.4176F, 0.0F, -0.9032F)
		);
		core.addOrReplaceChild(
			"turn49",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(5.6847F, -3.7229F, 1.5689F, 0.86F, 0.0F, -0.1847F)
		);
		core.addOrReplaceChild(
			"turn50",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(5.9763F, -2.1629F, 3.4123F, 0.2595F, 0.0F, -0.1243F)
		);
		core.addOrReplaceChild(
			"turn51",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(6.2678F, 0.1699F, 4.0364F, -0.343F, 0.0F, -0.1276F)
		);
		core.addOrReplaceChild(
			"turn52",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(6.5593F, 2.442F, 3.2184F, -0.9425F, 0.0F, -0.2054F)
		);
		core.addOrReplaceChild(
			"turn53",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(6.8508F, 3.8416F, 1.2504F, -1.4501F, 0.0F, -1.4785F)
		);
		core.addOrReplaceChild(
			"turn54",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(7.1424F, 3.8686F, -1.1643F, -0.9644F, 0.0F, -2.9297F)
		);
		core.addOrReplaceChild(
			"turn55",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(7.4339F, 2.5133F, -3.163F, -0.3652F, 0.0F, -3.0129F)
		);
		core.addOrReplaceChild(
			"turn56",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(7.7254F, 0.2601F, -4.0316F, 0.2373F, 0.0F, -3.018F)
		);
		core.addOrReplaceChild(
			"turn57",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(8.0169F, -2.0861F, -3.4597F, 0.838F, 0.0F, -2.9615F)
		);
		core.addOrReplaceChild(
			"turn58",
			CubeListBuilder.create().texOffs(857, 174).addBox(-0.51F, -0.02F, -0.57F, 1.02F, 2.4724F, 1.14F),
			PartPose.offsetAndRotation(8.3085F, -3.6869F, -1.6517F, 1.4028F, 0.0F, -2.3422F)
		);

		// legL0 is an empty pivot at x 7.3, y −12, z −8.8 from frame; the three left leg roots
		// differ only in z (−8.8, 0.6, 9.4). Thigh, shoulder and legL0Joint hang from it, so
		// rotating legL0 swings the whole leg. Rotating legL0Joint moves only the shank, cuff and
		// boot it carries.
		PartDefinition legL0 = frame.addOrReplaceChild("legL0", CubeListBuilder.create(), PartPose.offsetAndRotation(7.3F, -12.0F, -8.8F, 0.0F, 0.0F, 0.0F));
		// The thigh runs 16.0656 units from legL0's pivot along local +y. Applying its x turn of
		// −0.6039 and then its z turn of −1.9189 puts the far end near (12.44, −4.50, −9.12). That
		// is where legL0Joint is placed, (12.4, −4.5, −9.1). Changing either angle or the length
		// without moving the joint separates the shank from the thigh.
		legL0.addOrReplaceChild(
			"legL0Thigh",
			CubeListBuilder.create().texOffs(319, 1).addBox(-2.7F, -0.02F, -2.24F, 5.4F, 16.0656F, 4.48F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6039F, 0.0F, -1.9189F)
		);
		// The shoulder is a short, wider sleeve lying nearly along the thigh (angles −0.5675 and
		// −1.9521). Across the three left legs, its z offset carries the same sign as the thigh's
		// x tilt: −1.092 with −0.6039, 0.2016 with 0.1007, and 1.248 with 0.6217.
		legL0.addOrReplaceChild(
			"legL0Shoulder",
			CubeListBuilder.create().texOffs(77, 83).addBox(-2.96F, -0.02F, -2.38F, 5.92F, 5.4573F, 4.76F),
			PartPose.offsetAndRotation(0.96F, -0.4F, -1.092F, -0.5675F, 0.0F, -1.9521F)
		);
		// The joint box is centered on its own pivot (−2.8 to 2.8 in x, −2.6 to 2.6 in y and z).
		// It therefore sits around the point where the thigh ends. Shank, cuff and boot are
		// children of this part and pivot with it.
		PartDefinition legL0Joint = legL0.addOrReplaceChild(
			"legL0Joint",
			CubeListBuilder.create().texOffs(737, 68).addBox(-2.8F, -2.6F, -2.6F, 5.6F, 5.2F, 5.2F),
			PartPose.offsetAndRotation(12.4F, -4.5F, -9.1F, 0.0F, 0.0F, 0.0F)
		);
		// The shank runs 16.9542 units from the joint's pivot. With x −0.4793 and then z −0.5233,
		// its far end lands near (7.52, 13.03, −7.82) relative to the joint. The boot is pivoted
		// at (6.675, 11.48, −7.176), partway down that length, so the shank continues past it.
		legL0Joint.addOrReplaceChild(
			"legL0Shank",
			CubeListBuilder.create().texOffs(363, 1).addBox(-2.05F, -0.02F, -2.0F, 4.1F, 16.9542F, 4.0F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.4793F, 0.0F, -0.5233F)
		);
		legL0Joint.addOrReplaceChild(
			"legL0Cuff",
			CubeListBuilder.create().texOffs(459, 83).addBox(-2.3F, -0.02F, -2.26F, 4.6F, 3.1638F, 4.52F),
			PartPose.offsetAndRotation(0.94F, 1.56F, -1.17F, -0.4384F, 0.0F, -0.5016F)
		);
		legL0Joint.addOrReplaceChild(
			"legL0Boot",
			CubeListBuilder.create().texOffs(481, 83).addBox(-1.72F, -0.02F, -1.96F, 3.44F, 4.9261F, 3.92F),
			PartPose.offsetAndRotation(6.675F, 11.48F, -7.176F, -0.3086F, 0.0F, -0.4934F)
		);

		// legL1 sits at z = 0.6 and uses small positive x tilts, unlike legL0's negative ones. Its
		// thigh is therefore nearly level in z, and almost all of its 16.7455 length goes into x.
		// Applying x 0.1007 and then z −1.845 gives an end near (16.04, −4.51, 1.68). That is why
		// legL1Joint sits further out, at x = 16.0.
		PartDefinition legL1 = frame.addOrReplaceChild("legL1", CubeListBuilder.create(), PartPose.offsetAndRotation(7.3F, -12.0F, 0.6F, 0.0F, 0.0F, 0.0F));
		legL1.addOrReplaceChild(
			"legL1Thigh",
			CubeListBuilder.create().texOffs(319, 1).addBox(-2.7F, -0.02F, -2.24F, 5.4F, 16.7455F, 4.48F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.1007F, 0.0F, -1.845F)
		);
		legL1.addOrReplaceChild(
			"legL1Shoulder",
			CubeListBuilder.create().texOffs(279, 83).addBox(-2.96F, -0.02F, -2.38F, 5.92F, 4.6396F, 4.76F),
			PartPose.offsetAndRotation(0.96F, -0.4F, 0.2016F, 0.1171F, 0.0F, -1.9521F)
		);
		PartDefinition legL1Joint = legL1.addOrReplaceChild(
			"legL1Joint",
			CubeListBuilder.create().texOffs(737, 68).addBox(-2.8F, -2.6F, -2.6F, 5.6F, 5.2F, 5.2F),
			PartPose.offsetAndRotation(16.0F, -4.5F, 1.68F, 0.0F, 0.0F, 0.0F)
		);
		legL1Joint.addOrReplaceChild(
			"legL1Shank",
			CubeListBuilder.create().texOffs(423, 1).addBox(-2.05F, -0.02F, -2.0F, 4.1F, 15.5257F, 4.0F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.1165F, 0.0F, -0.5638F)
		);
		legL1Joint.addOrReplaceChild(
			"legL1Cuff",
			CubeListBuilder.create().texOffs(711, 83).addBox(-2.3F, -0.02F, -2.26F, 4.6F, 2.8849F, 4.52F),
			PartPose.offsetAndRotation(0.94F, 1.56F, 0.27F, 0.1078F, 0.0F, -0.5016F)
		);
		legL1Joint.addOrReplaceChild(
			"legL1Boot",
			CubeListBuilder.create().texOffs(481, 83).addBox(-1.72F, -0.02F, -1.96F, 3.44F, 4.7877F, 3.92F),
			PartPose.offsetAndRotation(7.3158F, 11.48F, 1.656F, -0.1514F, 0.0F, -0.5083F)
		);

		// legL2's thigh is the longest of the three at 17.8964. With x 0.6217 and then z −1.886,
		// it ends near (13.83, −4.51, 10.42), matching legL2Joint at (13.8, −4.5, 10.4). As with
		// the other legs, the thigh's end and the joint's pivot have to be changed together.
		PartDefinition legL2 = frame.addOrReplaceChild("legL2", CubeListBuilder.create(), PartPose.offsetAndRotation(7.3F, -12.0F, 9.4F, 0.0F, 0.0F, 0.0F));
		legL2.addOrReplaceChild(
			"legL2Thigh",
			CubeListBuilder.create().texOffs(247, 1).addBox(-2.7F, -0.02F, -2.24F, 5.4F, 17.8964F, 4.48F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.6217F, 0.0F, -1.886F)
		);
		legL2.addOrReplaceChild(
			"legL2Shoulder",
			CubeListBuilder.create().texOffs(77, 83).addBox(-2.96F, -0.02F, -2.38F, 5.92F, 5.6918F, 4.76F),
			PartPose.offsetAndRotation(0.96F, -0.4F, 1.248F, 0.6296F, 0.0F, -1.9521F)
		);
		PartDefinition legL2Joint = legL2.addOrReplaceChild(
			"legL2Joint",
			CubeListBuilder.create().texOffs(737, 68).addBox(-2.8F, -2.6F, -2.6F, 5.6F, 5.2F, 5.2F),
			PartPose.offsetAndRotation(13.8F, -4.5F, 10.4F, 0.0F, 0.0F, 0.0F)
		);
		legL2Joint.addOrReplaceChild(
			"legL2Shank",
			CubeListBuilder.create().texOffs(343, 1).addBox(-2.05F, -0.02F, -2.0F, 4.1F, 17.856F, 4.0F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.5691F, 0.0F, -0.5233F)
		);
		legL2Joint.addOrReplaceChild(
			"legL2Cuff",
			CubeListBuilder.create().texOffs(459, 83).addBox(-2.3F, -0.02F, -2.26F, 4.6F, 3.3055F, 4.52F),
			PartPose.offsetAndRotation(0.94F, 1.56F, 1.44F, 0.5233F, 0.0F, -0.5016F)
		);
		legL2Joint.addOrReplaceChild(
			"legL2Boot",
			CubeListBuilder.create().texOffs(481, 83).addBox(-1.72F, -0.02F, -1.96F, 3.44F, 4.6962F, 3.92F),
			PartPose.offsetAndRotation(6.675F, 11.48F, 8.832F, -0.0198F, 0.0F, -0.4934F)
		);

		// Each legR part copies its legL counterpart with the x offset and z rotation negated and
		// everything else unchanged. legR0 sits at x −7.3, and its thigh's z rotation is 1.9189
		// against −1.9189. This mirrors the leg across x = 0 and keeps the thigh ending at the
		// negated joint position (−12.4, −4.5, −9.1). Any edit to one side needs the same change,
		// sign-flipped, on the other.
		PartDefinition legR0 = frame.addOrReplaceChild("legR0", CubeListBuilder.create(), PartPose.offsetAndRotation(-7.3F, -12.0F, -8.8F, 0.0F, 0.0F, 0.0F));
		legR0.addOrReplaceChild(
			"legR0Thigh",
			CubeListBuilder.create().texOffs(319, 1).addBox(-2.7F, -0.02F, -2.24F, 5.4F, 16.0656F, 4.48F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6039F, 0.0F, 1.9189F)
		);
		legR0.addOrReplaceChild(
			"legR0Shoulder",
			CubeListBuilder.create().texOffs(77, 83).addBox(-2.96F, -0.02F, -2.38F, 5.92F, 5.4573F, 4.76F),
			PartPose.offsetAndRotation(-0.96F, -0.4F, -1.092F, -0.5675F, 0.0F, 1.9521F)
		);
		PartDefinition legR0Joint = legR0.addOrReplaceChild(
			"legR0Joint",
			CubeListBuilder.create().texOffs(737, 68).addBox(-2.8F, -2.6F, -2.6F, 5.6F, 5.2F, 5.2F),
			PartPose.offsetAndRotation(-12.4F, -4.5F, -9.1F, 0.0F, 0.0F, 0.0F)
		);
		legR0Joint.addOrReplaceChild(
			"legR0Shank",
			CubeListBuilder.create().texOffs(363, 1).addBox(-2.05F, -0.02F, -2.0F, 4.1F, 16.9542F, 4.0F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.4793F, 0.0F, 0.5233F)
		);
		legR0Joint.addOrReplaceChild(
			"legR0Cuff",
			CubeListBuilder.create().texOffs(459, 83).addBox(-2.3F, -0.02F, -2.26F, 4.6F, 3.1638F, 4.52F),
			PartPose.offsetAndRotation(-0.94F, 1.56F, -1.17F, -0.4384F, 0.0F, 0.5016F)
		);
		legR0Joint.addOrReplaceChild(
			"legR0Boot",
			CubeListBuilder.create().texOffs(481, 83).addBox(-1.72F, -0.02F, -1.96F, 3.44F, 4.9261F, 3.92F),
			PartPose.offsetAndRotation(-6.675F, 11.48F, -7.176F, -0.3086F, 0.0F, 0.4934F)
		);

		// legR1 mirrors legL1 by the same rule. Its joint at x = −16.0 is where the nearly level
		// right thigh ends after its z turn of 1.845.
		PartDefinition legR1 = frame.addOrReplaceChild("legR1", CubeListBuilder.create(), PartPose.offsetAndRotation(-7.3F, -12.0F, 0.6F, 0.0F, 0.0F, 0.0F));
		legR1.addOrReplaceChild(
			"legR1Thigh",
			CubeListBuilder.create().texOffs(319, 1).addBox(-2.7F, -0.02F, -2.24F, 5.4F, 16.7455F, 4.48F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.1007F, 0.0F, 1.845F)
		);
		legR1.addOrReplaceChild(
			"legR1Shoulder",
			CubeListBuilder.create().texOffs(279, 83).addBox(-2.96F, -0.02F, -2.38F, 5.92F, 4.6396F, 4.76F),
			PartPose.offsetAndRotation(-0.96F, -0.4F, 0.2016F, 0.1171F, 0.0F, 1.9521F)
		);
		PartDefinition legR1Joint = legR1.addOrReplaceChild(
			"legR1Joint",
			CubeListBuilder.create().texOffs(737, 68).addBox(-2.8F, -2.6F, -2.6F, 5.6F, 5.2F, 5.2F),
			PartPose.offsetAndRotation(-16.0F, -4.5F, 1.68F, 0.0F, 0.0F, 0.0F)
		);
		legR1Joint.addOrReplaceChild(
			"legR1Shank",
			CubeListBuilder.create().texOffs(423, 1).addBox(-2.05F, -0.02F, -2.0F, 4.1F, 15.5257F, 4.0F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.1165F, 0.0F, 0.5638F)
		);
		legR1Joint.addOrReplaceChild(
			"legR1Cuff",
			CubeListBuilder.create().texOffs(711, 83).addBox(-2.3F, -0.02F, -2.26F, 4.6F, 2.8849F, 4.52F),
			PartPose.offsetAndRotation(-0.94F, 1.56F, 0.27F, 0.1078F, 0.0F, 0.5016F)
		);
		legR1Joint.addOrReplaceChild(
			"legR1Boot",
			CubeListBuilder.create().texOffs(481, 83).addBox(-1.72F, -0.02F, -1.96F, 3.44F, 4.7877F, 3.92F),
			PartPose.offsetAndRotation(-7.3158F, 11.48F, 1.656F, -0.1514F, 0.0F, 0.5083F)
		);

		// legR2 completes the mirrored set. Its boot has the smallest x tilt of the three
		// (−0.0198), the same as legL2Boot.
		PartDefinition legR2 = frame.addOrReplaceChild("legR2", CubeListBuilder.create(), PartPose.offsetAndRotation(-7.3F, -12.0F, 9.4F, 0.0F, 0.0F, 0.0F));
		legR2.addOrReplaceChild(
			"legR2Thigh",
			CubeListBuilder.create().texOffs(247, 1).addBox(-2.7F, -0.02F, -2.24F, 5.4F, 17.8964F, 4.48F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.6217F, 0.0F, 1.886F)
		);
		legR2.addOrReplaceChild(
			"legR2Shoulder",
			CubeListBuilder.create().texOffs(77, 83).addBox(-2.96F, -0.02F, -2.38F, 5.92F, 5.6918F, 4.76F),
			PartPose.offsetAndRotation(-0.96F, -0.4F, 1.248F, 0.6296F, 0.0F, 1.9521F)
		);
		PartDefinition legR2Joint = legR2.addOrReplaceChild(
			"legR2Joint",
			CubeListBuilder.create().texOffs(737, 68).addBox(-2.8F, -2.6F, -2.6F, 5.6F, 5.2F, 5.2F),
			PartPose.offsetAndRotation(-13.8F, -4.5F, 10.4F, 0.0F, 0.0F, 0.0F)
		);
		legR2Joint.addOrReplaceChild(
			"legR2Shank",
			CubeListBuilder.create().texOffs(343, 1).addBox(-2.05F, -0.02F, -2.0F, 4.1F, 17.856F, 4.0F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.5691F, 0.0F, 0.5233F)
		);
		legR2Joint.addOrReplaceChild(
			"legR2Cuff",
			CubeListBuilder.create().texOffs(459, 83).addBox(-2.3F, -0.02F, -2.26F, 4.6F, 3.3055F, 4.52F),
			PartPose.offsetAndRotation(-0.94F, 1.56F, 1.44F, 0.5233F, 0.0F, 0.5016F)
		);
		legR2Joint.addOrReplaceChild(
			"legR2Boot",
			CubeListBuilder.create().texOffs(481, 83).addBox(-1.72F, -0.02F, -1.96F, 3.44F, 4.6962F, 3.92F),
			PartPose.offsetAndRotation(-6.675F, 11.48F, 8.832F, -0.0198F, 0.0F, 0.4934F)
		);

		// armL is an empty pivot 7.64 to the side, 13.7 up and 11.56 toward −z from frame;
		// humerusL, limbCuffL and wristL hang from it. The humerus runs 9.4747 units along local
		// +y. With x −0.49 and then z −1.4938, it ends near (8.34, 0.64, −4.46), close to the
		// pivot given to wristL.
		PartDefinition armL = frame.addOrReplaceChild("armL", CubeListBuilder.create(), PartPose.offsetAndRotation(7.64F, -13.7F, -11.56F, 0.0F, 0.0F, 0.0F));
		armL.addOrReplaceChild(
			"humerusL",
			CubeListBuilder.create().texOffs(757, 1).addBox(-2.62F, -0.02F, -2.38F, 5.24F, 9.4747F, 4.76F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.49F, 0.0F, -1.4938F)
		);
		armL.addOrReplaceChild(
			"limbCuffL",
			CubeListBuilder.create().texOffs(733, 83).addBox(-2.73F, -0.02F, -2.45F, 5.46F, 2.6667F, 4.9F),
			PartPose.offsetAndRotation(2.68F, 0.08F, -1.44F, -0.4574F, 0.0F, -1.4517F)
		);
		// wristL is a 6 × 6 × 5.84 block centered on its pivot. reachL, strapL, clawL, spool and
		// silkOut all hang from it, so turning the wrist moves the claw, the spool and silkOut
		// together.
		PartDefinition wristL = armL.addOrReplaceChild(
			"wristL",
			CubeListBuilder.create().texOffs(763, 68).addBox(-3.0F, -3.0F, -2.92F, 6.0F, 6.0F, 5.84F),
			PartPose.offsetAndRotation(8.2F, 0.68F, -4.44F, 0.0F, 0.0F, 0.0F)
		);
		// reachL runs 11.7972 units. With x −1.1776 and then z −2.2303, it ends near (3.58, −2.77,
		// −10.89) relative to the wrist, close to clawL's pivot at (3.56, −2.64, −10.5). The claw
		// is therefore placed at the end of this segment.
		wristL.addOrReplaceChild(
			"reachL",
			CubeListBuilder.create().texOffs(493, 1).addBox(-2.1F, -0.02F, -2.45F, 4.2F, 11.7972F, 4.9F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1776F, 0.0F, -2.2303F)
		);
		wristL.addOrReplaceChild(
			"strapL",
			CubeListBuilder.create().texOffs(757, 83).addBox(-2.28F, -0.02F, -2.55F, 4.56F, 1.7801F, 5.1F),
			PartPose.offsetAndRotation(2.02F, -1.54F, -6.12F, -1.1668F, 0.0F, -2.2318F)
		);

		// armR mirrors armL for the humerus, cuff and wrist, with x offsets and z rotations
		// negated. reachR and strapR keep the left lengths and mirrored angles but have thinner
		// cross-sections (3.46 × 3.32 against 4.2 × 4.9). The right wrist carries a smaller clawR
		// and the shuttle, with no spool.
		PartDefinition armR = frame.addOrReplaceChild("armR", CubeListBuilder.create(), PartPose.offsetAndRotation(-7.64F, -13.7F, -11.56F, 0.0F, 0.0F, 0.0F));
		armR.addOrReplaceChild(
			"humerusR",
			CubeListBuilder.create().texOffs(757, 1).addBox(-2.62F, -0.02F, -2.38F, 5.24F, 9.4747F, 4.76F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.49F, 0.0F, 1.4938F)
		);
		armR.addOrReplaceChild(
			"limbCuffR",
			CubeListBuilder.create().texOffs(733, 83).addBox(-2.73F, -0.02F, -2.45F, 5.46F, 2.6667F, 4.9F),
			PartPose.offsetAndRotation(-2.68F, 0.08F, -1.44F, -0.4574F, 0.0F, 1.4517F)
		);
		PartDefinition wristR = armR.addOrReplaceChild(
			"wristR",
			CubeListBuilder.create().texOffs(763, 68).addBox(-3.0F, -3.0F, -2.92F, 6.0F, 6.0F, 5.84F),
			PartPose.offsetAndRotation(-8.2F, 0.68F, -4.44F, 0.0F, 0.0F, 0.0F)
		);
		// Because the length and angles mirror reachL, reachR's far end lands near (−3.58, −2.77,
		// −10.89). clawR at (−3.56, −2.76, −10.08) and shuttle at (−4.2, −3.1, −10.52) are both
		// placed near that point on wristR.
		wristR.addOrReplaceChild(
			"reachR",
			CubeListBuilder.create().texOffs(645, 1).addBox(-1.73F, -0.02F, -1.66F, 3.46F, 11.7972F, 3.32F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1776F, 0.0F, 2.2303F)
		);
		wristR.addOrReplaceChild(
			"strapR",
			CubeListBuilder.create().texOffs(585, 174).addBox(-1.93F, -0.02F, -1.8F, 3.86F, 1.7801F, 3.6F),
			PartPose.offsetAndRotation(-2.02F, -1.54F, -6.12F, -1.1668F, 0.0F, 2.2318F)
		);

		// clawL's main box is 9.84 × 8.72 × 6.24, centered in x and y on its pivot. The two small
		// boxes share texture and size and differ only in z (−6.4 and −8.6), sitting at y 3.52 on
		// the lower side. staticJaw, bottomBevel and bottomBeak attach to clawL directly, so they
		// move only when clawL does.
		PartDefinition clawL = wristL.addOrReplaceChild(
			"clawL",
			CubeListBuilder.create()
				.texOffs(663, 1).addBox(-4.92F, -4.36F, -2.48F, 9.84F, 8.72F, 6.24F)
				.texOffs(999, 174).addBox(-0.58F, 3.52F, -6.4F, 2.54F, 1.52F, 1.16F)
				.texOffs(999, 174).addBox(-0.58F, 3.52F, -8.6F, 2.54F, 1.52F, 1.16F),
			PartPose.offsetAndRotation(3.56F, -2.64F, -10.5F, 0.0F, 0.0F, 0.0F)
		);
		clawL.addOrReplaceChild(
			"staticJaw",
			CubeListBuilder.create().texOffs(101, 83).addBox(-2.84F, -0.02F, -2.2F, 5.68F, 5.701F, 4.4F),
			PartPose.offsetAndRotation(0.0F, 1.72F, -0.6F, -0.671F, 0.0F, -0.2461F)
		);
		clawL.addOrReplaceChild(
			"bottomBevel",
			CubeListBuilder.create().texOffs(789, 68).addBox(-2.5F, -0.02F, -2.08F, 5.0F, 6.0069F, 4.16F),
			PartPose.offsetAndRotation(1.08F, 6.02F, -4.12F, -1.4453F, 0.0F, -2.786F)
		);
		clawL.addOrReplaceChild(
			"bottomBeak",
			CubeListBuilder.create().texOffs(781, 83).addBox(-1.64F, -0.02F, -1.48F, 3.28F, 4.0769F, 2.96F),
			PartPose.offsetAndRotation(1.34F, 5.32F, -10.04F, -0.7944F, 0.0F, 2.9206F)
		);

		// fingerL is an empty pivot inside clawL holding bigKnuckle, knuckleCrown and upperBeak. A
		// single rotation of fingerL swings those three together, while staticJaw and the bottom
		// parts stay fixed to clawL.
		PartDefinition fingerL = clawL.addOrReplaceChild("fingerL", CubeListBuilder.create(), PartPose.offsetAndRotation(0.26F, -2.28F, -1.08F, 0.0F, 0.0F, 0.0F));
		fingerL.addOrReplaceChild(
			"bigKnuckle",
			CubeListBuilder.create().texOffs(101, 83).addBox(-2.74F, -0.02F, -2.18F, 5.48F, 5.7807F, 4.36F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.8005F, 0.0F, -2.8784F)
		);
		// The z rotation is written as −0.0F. Here it behaves exactly like 0, since the sine of
		// −0.0 is −0.0 and its cosine is 1.
		fingerL.addOrReplaceChild(
			"knuckleCrown",
			CubeListBuilder.create().texOffs(499, 83).addBox(-2.49F, -0.02F, -1.91F, 4.98F, 4.2936F, 3.82F),
			PartPose.offsetAndRotation(1.04F, -3.86F, -4.12F, -1.4908F, 0.0F, -0.0F)
		);
		fingerL.addOrReplaceChild(
			"upperBeak",
			CubeListBuilder.create().texOffs(781, 83).addBox(-1.69F, -0.02F, -1.35F, 3.38F, 4.1632F, 2.7F),
			PartPose.offsetAndRotation(1.04F, -3.52F, -8.36F, -0.8363F, 0.0F, 0.1306F)
		);

		// spool is one part made of a drum, nine ribs and two end assemblies. The drum is five
		// slabs, 14.8 long in x and stacked in y, each centered on z = 0 and deepest in the middle
		// (9.08), giving a rounded cross-section. The ribs repeat that profile slightly larger,
		// 1.12 thick, at x = −5.76 and every 1.68 after it up to 7.68. Each end is a larger
		// 1.7-thick profile (at −7.55 and 8.35) plus a hub of three nested blocks.
		wristL.addOrReplaceChild(
			"spool",
			CubeListBuilder.create()
				.texOffs(643, 141).addBox(-5.92F, -4.8578F, -2.3608F, 14.8F, 1.9068F, 4.7216F)
				.texOffs(125, 83).addBox(-5.92F, -3.4277F, -3.9952F, 14.8F, 2.497F, 7.9904F)
				.texOffs(927, 1).addBox(-5.92F, -1.7933F, -4.54F, 14.8F, 3.405F, 9.08F)
				.texOffs(303, 83).addBox(-5.92F, 1.4528F, -3.859F, 14.8F, 1.816F, 7.718F)
				.texOffs(643, 141).addBox(-5.92F, 3.0645F, -2.0884F, 14.8F, 1.6798F, 4.1768F)
				.texOffs(519, 83).addBox(-5.76F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(-5.76F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(-5.76F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(-5.76F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(-5.76F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(-4.08F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(-4.08F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(-4.08F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(-4.08F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(-4.08F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(-2.4F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(-2.4F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(-2.4F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(-2.4F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(-2.4F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(-0.72F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(-0.72F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(-0.72F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(-0.72F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(-0.72F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(0.96F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(0.96F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(0.96F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(0.96F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(0.96F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(2.64F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(2.64F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(2.64F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(2.64F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(2.64F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(4.32F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(4.32F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(4.32F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(4.32F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(4.32F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(6.0F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(6.0F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(6.0F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(6.0F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(6.0F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(519, 83).addBox(7.68F, -5.6282F, -2.7352F, 1.12F, 2.2092F, 5.4704F)
				.texOffs(523, 68).addBox(7.68F, -3.9713F, -4.6288F, 1.12F, 2.893F, 9.2576F)
				.texOffs(781, 1).addBox(7.68F, -2.0777F, -5.26F, 1.12F, 3.945F, 10.52F)
				.texOffs(811, 68).addBox(7.68F, 1.6832F, -4.471F, 1.12F, 2.104F, 8.942F)
				.texOffs(685, 141).addBox(7.68F, 3.5505F, -2.4196F, 1.12F, 1.9462F, 4.8392F)
				.texOffs(351, 83).addBox(-7.55F, -6.2702F, -3.0472F, 1.7F, 2.4612F, 6.0944F)
				.texOffs(809, 1).addBox(-7.55F, -4.4243F, -5.1568F, 1.7F, 3.223F, 10.3136F)
				.texOffs(515, 1).addBox(-7.55F, -2.3147F, -5.86F, 1.7F, 4.395F, 11.72F)
				.texOffs(549, 68).addBox(-7.55F, 1.8752F, -4.981F, 1.7F, 2.344F, 9.962F)
				.texOffs(537, 83).addBox(-7.55F, 3.9555F, -2.6956F, 1.7F, 2.1682F, 5.3912F)
				.texOffs(979, 1).addBox(-7.74F, -3.38F, -3.4F, 2.08F, 6.76F, 6.8F)
				.texOffs(797, 83).addBox(-7.9F, -1.96F, -1.98F, 2.4F, 3.92F, 3.96F)
				.texOffs(603, 174).addBox(-8.0F, -1.2F, -1.2F, 2.6F, 2.4F, 2.4F)
				.texOffs(351, 83).addBox(8.35F, -6.2702F, -3.0472F, 1.7F, 2.4612F, 6.0944F)
				.texOffs(809, 1).addBox(8.35F, -4.4243F, -5.1568F, 1.7F, 3.223F, 10.3136F)
				.texOffs(515, 1).addBox(8.35F, -2.3147F, -5.86F, 1.7F, 4.395F, 11.72F)
				.texOffs(549, 68).addBox(8.35F, 1.8752F, -4.981F, 1.7F, 2.344F, 9.962F)
				.texOffs(537, 83).addBox(8.35F, 3.9555F, -2.6956F, 1.7F, 2.1682F, 5.3912F)
				.texOffs(979, 1).addBox(8.16F, -3.38F, -3.4F, 2.08F, 6.76F, 6.8F)
				.texOffs(797, 83).addBox(8.0F, -1.96F, -1.98F, 2.4F, 3.92F, 3.96F)
				.texOffs(603, 174).addBox(7.9F, -1.2F, -1.2F, 2.6F, 2.4F, 2.4F),
			PartPose.offsetAndRotation(4.36F, -3.4F, -8.04F, 0.0F, 0.0F, 0.0F)
		);

		// addOrReplaceChild returns the newly created child, so this one expression nests three
		// levels: clawR on wristR, fingerR on clawR, and gripR on fingerR. None of them is kept in
		// a local, so attaching more parts to them later would need a getChild lookup. The empty
		// fingerR pivot lets gripR be turned apart from clawR.
		wristR.addOrReplaceChild(
			"clawR",
			CubeListBuilder.create().texOffs(555, 83).addBox(-2.3F, -1.94F, -2.5F, 4.6F, 3.88F, 5.0F),
			PartPose.offsetAndRotation(-3.56F, -2.76F, -10.08F, 0.0F, 0.0F, 0.0F)
		).addOrReplaceChild("fingerR", CubeListBuilder.create(), PartPose.offsetAndRotation(0.42F, -0.64F, -1.12F, 0.0F, 0.0F, 0.0F)).addOrReplaceChild(
			"gripR",
			CubeListBuilder.create().texOffs(813, 83).addBox(-1.04F, -0.02F, -0.88F, 2.08F, 5.2993F, 1.76F),
			PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.0647F, 0.0F, -2.3007F)
		);

		// shuttle is an empty pivot on wristR, and its needle pieces chain outward. needleB from
		// (−1.3, 0.04, 0.8), turned −1.2986 about x and then −2.1146 about z over 7.5153 units,
		// ends near (0.43, −1.00, −6.44). That is needleTop's pivot, (0.42, −1.0, −6.4).
		PartDefinition shuttle = wristR.addOrReplaceChild("shuttle", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.2F, -3.1F, -10.52F, 0.0F, 0.0F, 0.0F));
		shuttle.addOrReplaceChild(
			"needleB",
			CubeListBuilder.create().texOffs(173, 83).addBox(-1.27F, -0.02F, -1.23F, 2.54F, 7.5153F, 2.46F),
			PartPose.offsetAndRotation(-1.3F, 0.04F, 0.8F, -1.2986F, 0.0F, -2.1146F)
		);
		// needleTop continues the chain. Over 4.6956 units, with x −1.0337 and then z −1.8341, it
		// ends near (2.74, −1.63, −10.43), matching needlePoint's pivot at (2.72, −1.62, −10.4).
		shuttle.addOrReplaceChild(
			"needleTop",
			CubeListBuilder.create().texOffs(701, 141).addBox(-0.87F, -0.02F, -0.75F, 1.74F, 4.6956F, 1.5F),
			PartPose.offsetAndRotation(0.42F, -1.0F, -6.4F, -1.0337F, 0.0F, -1.8341F)
		);
		shuttle.addOrReplaceChild(
			"needlePoint",
			CubeListBuilder.create().texOffs(617, 174).addBox(-0.39F, -0.02F, -0.44F, 0.78F, 4.9104F, 0.88F),
			PartPose.offsetAndRotation(2.72F, -1.62F, -10.4F, -1.0564F, 0.0F, -1.6879F)
		);
		// The two eyelet pieces share one box and texture and differ only in length (2.8801 and
		// 2.898). eyeletEnd turns +1.61 about z while the others turn negatively, so its box
		// points the opposite way in x from its pivot.
		shuttle.addOrReplaceChild(
			"eyeletOuter",
			CubeListBuilder.create().texOffs(1011, 174).addBox(-0.46F, -0.02F, -0.49F, 0.92F, 2.8801F, 0.98F),
			PartPose.offsetAndRotation(1.44F, -0.44F, -2.2F, -0.8861F, 0.0F, -1.8996F)
		);
		shuttle.addOrReplaceChild(
			"eyeletEnd",
			CubeListBuilder.create().texOffs(1011, 174).addBox(-0.46F, -0.02F, -0.49F, 0.92F, 2.898F, 0.98F),
			PartPose.offsetAndRotation(3.14F, -1.02F, -4.4F, -0.7751F, 0.0F, 1.61F)
		);

		// silkOut and silkEye are small cubes centered on their pivots (−0.4 to 0.4 and −0.32 to
		// 0.32), so each pivot is exactly the cube's center. They sit on different parents, wristL
		// and shuttle, so each follows its own arm.
		wristL.addOrReplaceChild(
			"silkOut",
			CubeListBuilder.create().texOffs(43, 182).addBox(-0.4F, -0.4F, -0.4F, 0.8F, 0.8F, 0.8F),
			PartPose.offsetAndRotation(-1.28F, -2.82F, -8.26F, 0.0F, 0.0F, 0.0F)
		);
		shuttle.addOrReplaceChild(
			"silkEye",
			CubeListBuilder.create().texOffs(43, 182).addBox(-0.32F, -0.32F, -0.32F, 0.64F, 0.64F, 0.64F),
			PartPose.offsetAndRotation(1.98F, -0.98F, -4.28F, 0.0F, 0.0F, 0.0F)
		);

		// silkLine hangs straight from rig with an all-zero pose and a 0.36-square box exactly 1
		// unit long, running along +z from its pivot. Because the length is 1, any z scale applied
		// to this part equals its length in model units. It follows only the rig, not either arm.
		rig.addOrReplaceChild("silkLine", CubeListBuilder.create().texOffs(49, 182).addBox(-0.18F, -0.18F, 0.0F, 0.36F, 0.36F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The texOffs values are pixel positions on the 1024 × 256 sheet given here; the largest
		// used are u 1017 and v 182. The texture bound for this layer has to have that size, or
		// every box samples the wrong region.
		return LayerDefinition.create(mesh, 1024, 256);
	}
}
