/*
 * Represents one tagged field of a CTF message as a Value that also carries an integer tag. It
 * also keeps one table, shared by the whole process, that maps tag numbers to the integer type
 * codes Value works with. The static block fills the table once when the class loads; getType
 * reads it and setFieldType adds to it, so every caller sees the same mapping, including entries
 * registered later. Each constructor passes a type code to Value, either fixed by the Java type of
 * the value argument or given explicitly by the caller, then stores the value and finally the tag.
 * equals and toString combine the tag with the inherited Value state.
 */
package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.value.Value;

import java.util.Date;

/**
 * This class represent a field in a ComStock CTF message
 */

public class CTFField extends Value implements com.zalrizo.util.comstock.IField {
	/**
	 * Inline definitions for field types
	 */
	static protected com.zalrizo.util.map.IntToIntHashMap FieldTagToTypeMap_ = 
		new com.zalrizo.util.map.IntToIntHashMap();

	/**
	 * Type code that only tag 292 uses in the table below. 10000 lies far from the other codes
	 * stored there (2, 3, 10 and 19), so it cannot collide with them. As a static final int with a
	 * constant initializer it is inlined into every class that reads it, so if the number changes,
	 * those classes must be recompiled to see it.
	 */
	public static final int typeMMDDYY = 10000;
	
	static {
		// Each put binds one tag number to one type code. Codes 3, 2 and 10 are the same numbers
		// that the String, double and long constructors below hand to Value, and 19 is stored as
		// given. This block runs once, during class initialisation, after the field initializer
		// above has created the map; it must stay below that declaration so the map exists when
		// the puts run. A tag that never appears here, such as 1, 2, 6 or 15, is not an error:
		// getType reports 3 for it.
		FieldTagToTypeMap_.put(3,10);
		FieldTagToTypeMap_.put(4,10);
		FieldTagToTypeMap_.put(5,3);
		FieldTagToTypeMap_.put(7,3);
		FieldTagToTypeMap_.put(8,2);
		FieldTagToTypeMap_.put(9,10);
		FieldTagToTypeMap_.put(10,2);
		FieldTagToTypeMap_.put(11,10);
		FieldTagToTypeMap_.put(12,2);
		FieldTagToTypeMap_.put(13,10);
		FieldTagToTypeMap_.put(14,2);
		// Tag 16 is the first entry with code 19. None of the constructors picks 19 from the type
		// of its argument, so a field carrying code 19 can only be built through the two
		// constructors that take an explicit type, for example by passing getType(16).
		FieldTagToTypeMap_.put(16,19);
		FieldTagToTypeMap_.put(18,19);
		FieldTagToTypeMap_.put(20,19);
		FieldTagToTypeMap_.put(22,10);
		FieldTagToTypeMap_.put(23,10);
		FieldTagToTypeMap_.put(24,10);
		FieldTagToTypeMap_.put(25,10);
		FieldTagToTypeMap_.put(28,10);
		FieldTagToTypeMap_.put(29,10);
		FieldTagToTypeMap_.put(30,10);
		FieldTagToTypeMap_.put(31,2);
		FieldTagToTypeMap_.put(32,2);
		FieldTagToTypeMap_.put(33,2);
		FieldTagToTypeMap_.put(34,2);
		FieldTagToTypeMap_.put(35,2);
		FieldTagToTypeMap_.put(36,2);
		FieldTagToTypeMap_.put(37,10);
		FieldTagToTypeMap_.put(38,2);
		FieldTagToTypeMap_.put(39,2);
		FieldTagToTypeMap_.put(40,10);
		FieldTagToTypeMap_.put(41,10);
		FieldTagToTypeMap_.put(42,10);
		FieldTagToTypeMap_.put(43,10);
		FieldTagToTypeMap_.put(44,10);
		FieldTagToTypeMap_.put(45,2);
		FieldTagToTypeMap_.put(46,10);
		FieldTagToTypeMap_.put(47,10);
		FieldTagToTypeMap_.put(48,10);
		FieldTagToTypeMap_.put(49,2);
		FieldTagToTypeMap_.put(50,10);
		FieldTagToTypeMap_.put(51,10);
		FieldTagToTypeMap_.put(52,10);
		FieldTagToTypeMap_.put(53,10);
		// The tags from 201 to 483 follow in ascending order. There are gaps, such as 203, 209,
		// 210 and 255. Every gap falls through to type 3 in getType, because a missing key comes
		// back as Integer.MIN_VALUE.
		FieldTagToTypeMap_.put(201,3);
		FieldTagToTypeMap_.put(202,2);
		FieldTagToTypeMap_.put(204,2);
		FieldTagToTypeMap_.put(205,10);
		FieldTagToTypeMap_.put(206,10);
		FieldTagToTypeMap_.put(207,2);
		FieldTagToTypeMap_.put(208,2);
		FieldTagToTypeMap_.put(211,10);
		FieldTagToTypeMap_.put(212,10);
		FieldTagToTypeMap_.put(213,10);
		FieldTagToTypeMap_.put(214,2);
		FieldTagToTypeMap_.put(215,10);
		FieldTagToTypeMap_.put(216,2);
		FieldTagToTypeMap_.put(217,10);
		FieldTagToTypeMap_.put(218,2);
		FieldTagToTypeMap_.put(219,2);
		FieldTagToTypeMap_.put(220,2);
		FieldTagToTypeMap_.put(221,2);
		FieldTagToTypeMap_.put(222,3);
		FieldTagToTypeMap_.put(223,10);
		FieldTagToTypeMap_.put(224,2);
		FieldTagToTypeMap_.put(225,10);
		FieldTagToTypeMap_.put(226,2);
		FieldTagToTypeMap_.put(227,10);
		FieldTagToTypeMap_.put(228,10);
		FieldTagToTypeMap_.put(229,10);
		FieldTagToTypeMap_.put(230,2);
		FieldTagToTypeMap_.put(231,2);
		FieldTagToTypeMap_.put(232,19);
		FieldTagToTypeMap_.put(233,2);
		FieldTagToTypeMap_.put(234,2);
		FieldTagToTypeMap_.put(235,2);
		FieldTagToTypeMap_.put(236,2);
		FieldTagToTypeMap_.put(237,2);
		FieldTagToTypeMap_.put(238,10);
		FieldTagToTypeMap_.put(239,3);
		FieldTagToTypeMap_.put(240,3);
		FieldTagToTypeMap_.put(241,3);
		FieldTagToTypeMap_.put(242,10);
		FieldTagToTypeMap_.put(243,3);
		FieldTagToTypeMap_.put(244,3);
		FieldTagToTypeMap_.put(245,3);
		FieldTagToTypeMap_.put(246,10);
		FieldTagToTypeMap_.put(247,10);
		FieldTagToTypeMap_.put(248,3);
		FieldTagToTypeMap_.put(249,10);
		FieldTagToTypeMap_.put(250,2);
		FieldTagToTypeMap_.put(251,10);
		FieldTagToTypeMap_.put(252,2);
		FieldTagToTypeMap_.put(253,10);
		FieldTagToTypeMap_.put(254,19);
		FieldTagToTypeMap_.put(256,2);
		FieldTagToTypeMap_.put(257,2);
		FieldTagToTypeMap_.put(258,2);
		FieldTagToTypeMap_.put(259,2);
		FieldTagToTypeMap_.put(260,2);
		FieldTagToTypeMap_.put(261,2);
		FieldTagToTypeMap_.put(262,3);
		FieldTagToTypeMap_.put(263,19);
		FieldTagToTypeMap_.put(266,19);
		FieldTagToTypeMap_.put(269,10);
		FieldTagToTypeMap_.put(270,10);
		FieldTagToTypeMap_.put(278,10);
		FieldTagToTypeMap_.put(279,10);
		FieldTagToTypeMap_.put(280,3);
		FieldTagToTypeMap_.put(281,3);
		FieldTagToTypeMap_.put(282,10);
		FieldTagToTypeMap_.put(286,3);
		FieldTagToTypeMap_.put(287,10);
		FieldTagToTypeMap_.put(288,3);
		FieldTagToTypeMap_.put(289,3);
		FieldTagToTypeMap_.put(291,2);
		// This is the only entry that uses typeMMDDYY instead of one of the small codes, so
		// getType(292) returns 10000. A caller that passes this result to the (int, int, Date) or
		// (int, int, long) constructor hands 10000 to Value as the field's type.
		FieldTagToTypeMap_.put(292,typeMMDDYY);
		FieldTagToTypeMap_.put(307,10);
		FieldTagToTypeMap_.put(308,10);
		FieldTagToTypeMap_.put(309,10);
		FieldTagToTypeMap_.put(310,3);
		FieldTagToTypeMap_.put(311,3);
		FieldTagToTypeMap_.put(314,10);
		FieldTagToTypeMap_.put(315,10);
		FieldTagToTypeMap_.put(316,3);
		FieldTagToTypeMap_.put(321,2);
		FieldTagToTypeMap_.put(322,10);
		FieldTagToTypeMap_.put(323,2);
		FieldTagToTypeMap_.put(324,10);
		FieldTagToTypeMap_.put(325,2);
		FieldTagToTypeMap_.put(326,2);
		FieldTagToTypeMap_.put(327,2);
		FieldTagToTypeMap_.put(328,2);
		FieldTagToTypeMap_.put(329,2);
		FieldTagToTypeMap_.put(330,10);
		FieldTagToTypeMap_.put(331,2);
		FieldTagToTypeMap_.put(332,10);
		FieldTagToTypeMap_.put(333,2);
		FieldTagToTypeMap_.put(334,2);
		FieldTagToTypeMap_.put(335,2);
		FieldTagToTypeMap_.put(336,2);
		FieldTagToTypeMap_.put(337,10);
		FieldTagToTypeMap_.put(338,2);
		FieldTagToTypeMap_.put(339,2);
		FieldTagToTypeMap_.put(340,10);
		FieldTagToTypeMap_.put(341,10);
		FieldTagToTypeMap_.put(342,2);
		FieldTagToTypeMap_.put(343,2);
		FieldTagToTypeMap_.put(344,2);
		FieldTagToTypeMap_.put(345,2);
		FieldTagToTypeMap_.put(346,2);
		FieldTagToTypeMap_.put(347,2);
		FieldTagToTypeMap_.put(349,10);
		FieldTagToTypeMap_.put(350,10);
		FieldTagToTypeMap_.put(351,10);
		FieldTagToTypeMap_.put(352,10);
		FieldTagToTypeMap_.put(354,10);
		FieldTagToTypeMap_.put(355,3);
		FieldTagToTypeMap_.put(356,10);
		FieldTagToTypeMap_.put(357,2);
		FieldTagToTypeMap_.put(358,2);
		FieldTagToTypeMap_.put(359,2);
		FieldTagToTypeMap_.put(360,2);
		FieldTagToTypeMap_.put(361,2);
		FieldTagToTypeMap_.put(362,2);
		FieldTagToTypeMap_.put(363,10);
		FieldTagToTypeMap_.put(366,2);
		FieldTagToTypeMap_.put(367,10);
		FieldTagToTypeMap_.put(368,2);
		FieldTagToTypeMap_.put(369,10);
		FieldTagToTypeMap_.put(370,10);
		FieldTagToTypeMap_.put(375,3);
		FieldTagToTypeMap_.put(376,10);
		FieldTagToTypeMap_.put(377,10);
		FieldTagToTypeMap_.put(378,3);
		FieldTagToTypeMap_.put(379,10);
		FieldTagToTypeMap_.put(380,3);
		FieldTagToTypeMap_.put(381,3);
		FieldTagToTypeMap_.put(382,3);
		FieldTagToTypeMap_.put(383,2);
		FieldTagToTypeMap_.put(384,2);
		FieldTagToTypeMap_.put(385,2);
		FieldTagToTypeMap_.put(386,2);
		FieldTagToTypeMap_.put(387,2);
		FieldTagToTypeMap_.put(388,2);
		FieldTagToTypeMap_.put(389,2);
		FieldTagToTypeMap_.put(390,2);
		FieldTagToTypeMap_.put(392,2);
		FieldTagToTypeMap_.put(393,10);
		FieldTagToTypeMap_.put(394,2);
		FieldTagToTypeMap_.put(395,2);
		FieldTagToTypeMap_.put(396,2);
		FieldTagToTypeMap_.put(397,2);
		FieldTagToTypeMap_.put(398,2);
		FieldTagToTypeMap_.put(399,2);
		FieldTagToTypeMap_.put(400,2);
		FieldTagToTypeMap_.put(401,2);
		FieldTagToTypeMap_.put(402,2);
		FieldTagToTypeMap_.put(403,2);
		FieldTagToTypeMap_.put(404,10);
		FieldTagToTypeMap_.put(405,2);
		FieldTagToTypeMap_.put(406,3);
		FieldTagToTypeMap_.put(407,2);
		FieldTagToTypeMap_.put(408,2);
		FieldTagToTypeMap_.put(409,2);
		FieldTagToTypeMap_.put(411,10);
		FieldTagToTypeMap_.put(415,10);
		FieldTagToTypeMap_.put(416,10);
		FieldTagToTypeMap_.put(417,19);
		FieldTagToTypeMap_.put(418,2);
		FieldTagToTypeMap_.put(419,2);
		FieldTagToTypeMap_.put(420,3);
		FieldTagToTypeMap_.put(421,3);
		FieldTagToTypeMap_.put(422,10);
		FieldTagToTypeMap_.put(423,2);
		FieldTagToTypeMap_.put(426,10);
		FieldTagToTypeMap_.put(427,2);
		FieldTagToTypeMap_.put(428,2);
		FieldTagToTypeMap_.put(429,2);
		FieldTagToTypeMap_.put(430,2);
		FieldTagToTypeMap_.put(431,10);
		FieldTagToTypeMap_.put(432,3);
		FieldTagToTypeMap_.put(434,10);
		FieldTagToTypeMap_.put(437,19);
		FieldTagToTypeMap_.put(439,10);
		FieldTagToTypeMap_.put(440,10);
		FieldTagToTypeMap_.put(441,10);
		FieldTagToTypeMap_.put(442,10);
		FieldTagToTypeMap_.put(444,10);
		FieldTagToTypeMap_.put(445,10);
		FieldTagToTypeMap_.put(447,2);
		FieldTagToTypeMap_.put(448,10);
		FieldTagToTypeMap_.put(450,2);
		FieldTagToTypeMap_.put(451,19);
		FieldTagToTypeMap_.put(453,2);
		FieldTagToTypeMap_.put(454,10);
		FieldTagToTypeMap_.put(455,10);
		FieldTagToTypeMap_.put(456,10);
		FieldTagToTypeMap_.put(457,10);
		FieldTagToTypeMap_.put(459,10);
		FieldTagToTypeMap_.put(460,10);
		FieldTagToTypeMap_.put(461,10);
		FieldTagToTypeMap_.put(462,3);
		FieldTagToTypeMap_.put(463,10);
		FieldTagToTypeMap_.put(464,2);
		FieldTagToTypeMap_.put(465,2);
		FieldTagToTypeMap_.put(466,10);
		FieldTagToTypeMap_.put(467,2);
		FieldTagToTypeMap_.put(468,2);
		FieldTagToTypeMap_.put(469,3);
		FieldTagToTypeMap_.put(470,10);
		FieldTagToTypeMap_.put(473,10);
		FieldTagToTypeMap_.put(474,2);
		FieldTagToTypeMap_.put(475,2);
		FieldTagToTypeMap_.put(476,19);
		FieldTagToTypeMap_.put(477,3);
		FieldTagToTypeMap_.put(478,3);
		FieldTagToTypeMap_.put(479,3);
		FieldTagToTypeMap_.put(483,3);
		// The table jumps from 483 straight to 583. Every tag from 484 through 582 therefore has
		// no entry, and getType resolves each of them to 3.
		FieldTagToTypeMap_.put(583,10);
		FieldTagToTypeMap_.put(584,10);
		FieldTagToTypeMap_.put(585,10);
		FieldTagToTypeMap_.put(586,10);
		FieldTagToTypeMap_.put(587,10);
		FieldTagToTypeMap_.put(589,10);
		FieldTagToTypeMap_.put(591,10);
		FieldTagToTypeMap_.put(593,10);
		FieldTagToTypeMap_.put(595,10);
		FieldTagToTypeMap_.put(597,2);
		FieldTagToTypeMap_.put(598,10);
		FieldTagToTypeMap_.put(599,2);
		FieldTagToTypeMap_.put(603,10);
		FieldTagToTypeMap_.put(604,2);
		FieldTagToTypeMap_.put(605,3);
		FieldTagToTypeMap_.put(606,10);
		FieldTagToTypeMap_.put(607,2);
		FieldTagToTypeMap_.put(608,2);
		FieldTagToTypeMap_.put(609,10);
		FieldTagToTypeMap_.put(610,10);
		FieldTagToTypeMap_.put(611,2);
		FieldTagToTypeMap_.put(612,2);
		FieldTagToTypeMap_.put(613,10);
		FieldTagToTypeMap_.put(614,2);
		FieldTagToTypeMap_.put(615,10);
		FieldTagToTypeMap_.put(616,10);
		FieldTagToTypeMap_.put(617,10);
		FieldTagToTypeMap_.put(618,10);
		FieldTagToTypeMap_.put(619,2);
		FieldTagToTypeMap_.put(620,3);
		FieldTagToTypeMap_.put(621,10);
		FieldTagToTypeMap_.put(622,2);
		FieldTagToTypeMap_.put(623,2);
		FieldTagToTypeMap_.put(624,2);
		FieldTagToTypeMap_.put(625,2);
		FieldTagToTypeMap_.put(626,2);
		FieldTagToTypeMap_.put(627,2);
		FieldTagToTypeMap_.put(628,2);
		FieldTagToTypeMap_.put(629,2);
		FieldTagToTypeMap_.put(630,2);
		FieldTagToTypeMap_.put(631,2);
		FieldTagToTypeMap_.put(632,2);
		FieldTagToTypeMap_.put(633,2);
		FieldTagToTypeMap_.put(634,2);
		FieldTagToTypeMap_.put(635,2);
		FieldTagToTypeMap_.put(636,2);
		FieldTagToTypeMap_.put(637,2);
		FieldTagToTypeMap_.put(638,2);
		FieldTagToTypeMap_.put(639,2);
		FieldTagToTypeMap_.put(640,2);
		FieldTagToTypeMap_.put(641,2);
		FieldTagToTypeMap_.put(642,2);
		FieldTagToTypeMap_.put(643,10);
		FieldTagToTypeMap_.put(644,10);
		FieldTagToTypeMap_.put(645,10);
		FieldTagToTypeMap_.put(646,10);
		FieldTagToTypeMap_.put(647,10);
		FieldTagToTypeMap_.put(648,10);
		FieldTagToTypeMap_.put(649,10);
		FieldTagToTypeMap_.put(650,10);
		FieldTagToTypeMap_.put(651,10);
		FieldTagToTypeMap_.put(652,10);
		FieldTagToTypeMap_.put(653,10);
		FieldTagToTypeMap_.put(654,10);
		FieldTagToTypeMap_.put(655,10);
		FieldTagToTypeMap_.put(656,10);
		FieldTagToTypeMap_.put(657,10);
		FieldTagToTypeMap_.put(658,10);
		FieldTagToTypeMap_.put(659,19);
		FieldTagToTypeMap_.put(660,10);
		FieldTagToTypeMap_.put(661,2);
		FieldTagToTypeMap_.put(662,10);
		FieldTagToTypeMap_.put(663,2);
		FieldTagToTypeMap_.put(664,10);
		FieldTagToTypeMap_.put(665,10);
		FieldTagToTypeMap_.put(666,10);
		FieldTagToTypeMap_.put(667,10);
		FieldTagToTypeMap_.put(668,10);
		FieldTagToTypeMap_.put(669,10);
		FieldTagToTypeMap_.put(670,10);
		FieldTagToTypeMap_.put(671,10);
		FieldTagToTypeMap_.put(672,10);
		FieldTagToTypeMap_.put(673,10);
		FieldTagToTypeMap_.put(674,10);
		FieldTagToTypeMap_.put(675,19);
		FieldTagToTypeMap_.put(676,19);
		FieldTagToTypeMap_.put(677,19);
		FieldTagToTypeMap_.put(678,10);
		FieldTagToTypeMap_.put(679,10);
		FieldTagToTypeMap_.put(680,10);
		FieldTagToTypeMap_.put(681,19);
		FieldTagToTypeMap_.put(682,10);
		FieldTagToTypeMap_.put(683,10);
		FieldTagToTypeMap_.put(684,10);
		FieldTagToTypeMap_.put(685,19);
		FieldTagToTypeMap_.put(686,19);
		FieldTagToTypeMap_.put(687,10);
		FieldTagToTypeMap_.put(688,19);
		FieldTagToTypeMap_.put(689,10);
		FieldTagToTypeMap_.put(690,19);
		FieldTagToTypeMap_.put(691,10);
		FieldTagToTypeMap_.put(692,10);
		FieldTagToTypeMap_.put(693,19);
		FieldTagToTypeMap_.put(694,10);
		FieldTagToTypeMap_.put(695,10);
		FieldTagToTypeMap_.put(696,10);
		FieldTagToTypeMap_.put(697,10);
		FieldTagToTypeMap_.put(698,2);
		FieldTagToTypeMap_.put(699,10);
		FieldTagToTypeMap_.put(700,10);
		FieldTagToTypeMap_.put(701,10);
		FieldTagToTypeMap_.put(702,2);
		FieldTagToTypeMap_.put(703,10);
		FieldTagToTypeMap_.put(704,10);
		FieldTagToTypeMap_.put(705,10);
		FieldTagToTypeMap_.put(706,10);
		FieldTagToTypeMap_.put(707,10);
		FieldTagToTypeMap_.put(708,10);
		FieldTagToTypeMap_.put(709,2);
		FieldTagToTypeMap_.put(710,10);
		FieldTagToTypeMap_.put(711,10);
		FieldTagToTypeMap_.put(712,10);
		FieldTagToTypeMap_.put(713,2);
		FieldTagToTypeMap_.put(714,10);
		FieldTagToTypeMap_.put(715,2);
		FieldTagToTypeMap_.put(716,10);
		FieldTagToTypeMap_.put(717,2);
		FieldTagToTypeMap_.put(718,19);
		FieldTagToTypeMap_.put(719,19);
		FieldTagToTypeMap_.put(720,2);
		FieldTagToTypeMap_.put(721,2);
		FieldTagToTypeMap_.put(722,2);
		FieldTagToTypeMap_.put(723,2);
		FieldTagToTypeMap_.put(724,2);
		FieldTagToTypeMap_.put(725,10);
		FieldTagToTypeMap_.put(726,2);
		FieldTagToTypeMap_.put(727,2);
		FieldTagToTypeMap_.put(728,10);
		FieldTagToTypeMap_.put(729,10);
		FieldTagToTypeMap_.put(730,2);
		FieldTagToTypeMap_.put(731,2);
		FieldTagToTypeMap_.put(732,19);
		FieldTagToTypeMap_.put(733,10);
		FieldTagToTypeMap_.put(734,2);
		FieldTagToTypeMap_.put(735,10);
		FieldTagToTypeMap_.put(736,10);
		FieldTagToTypeMap_.put(737,10);
		FieldTagToTypeMap_.put(738,19);
		FieldTagToTypeMap_.put(739,2);
		FieldTagToTypeMap_.put(740,2);
		FieldTagToTypeMap_.put(741,2);
		FieldTagToTypeMap_.put(742,19);
		FieldTagToTypeMap_.put(743,2);
		FieldTagToTypeMap_.put(744,19);
		FieldTagToTypeMap_.put(745,2);
		FieldTagToTypeMap_.put(746,2);
		FieldTagToTypeMap_.put(747,2);
		FieldTagToTypeMap_.put(748,2);
		FieldTagToTypeMap_.put(749,2);
		FieldTagToTypeMap_.put(750,2);
		FieldTagToTypeMap_.put(751,2);
		FieldTagToTypeMap_.put(752,2);
		FieldTagToTypeMap_.put(753,2);
		FieldTagToTypeMap_.put(754,2);
		FieldTagToTypeMap_.put(755,2);
		FieldTagToTypeMap_.put(756,2);
		FieldTagToTypeMap_.put(757,2);
		FieldTagToTypeMap_.put(758,2);
		FieldTagToTypeMap_.put(759,2);
		FieldTagToTypeMap_.put(760,2);
		FieldTagToTypeMap_.put(761,2);
		FieldTagToTypeMap_.put(762,2);
		FieldTagToTypeMap_.put(763,2);
		FieldTagToTypeMap_.put(764,2);
		FieldTagToTypeMap_.put(765,2);
		FieldTagToTypeMap_.put(767,2);
		FieldTagToTypeMap_.put(768,2);
		FieldTagToTypeMap_.put(769,2);
		FieldTagToTypeMap_.put(770,2);
		FieldTagToTypeMap_.put(771,2);
		FieldTagToTypeMap_.put(772,2);
		FieldTagToTypeMap_.put(773,2);
		FieldTagToTypeMap_.put(774,2);
		FieldTagToTypeMap_.put(775,2);
		FieldTagToTypeMap_.put(776,10);
		FieldTagToTypeMap_.put(777,10);
		FieldTagToTypeMap_.put(778,2);
		FieldTagToTypeMap_.put(779,10);
		FieldTagToTypeMap_.put(780,2);
		FieldTagToTypeMap_.put(781,19);
		FieldTagToTypeMap_.put(782,2);
		FieldTagToTypeMap_.put(783,2);
		FieldTagToTypeMap_.put(784,10);
		FieldTagToTypeMap_.put(785,10);
		FieldTagToTypeMap_.put(786,2);
		FieldTagToTypeMap_.put(787,2);
		FieldTagToTypeMap_.put(788,2);
		FieldTagToTypeMap_.put(789,2);
		FieldTagToTypeMap_.put(790,10);
		FieldTagToTypeMap_.put(791,10);
		FieldTagToTypeMap_.put(792,2);
		FieldTagToTypeMap_.put(793,10);
		FieldTagToTypeMap_.put(794,10);
		FieldTagToTypeMap_.put(795,10);
		FieldTagToTypeMap_.put(797,2);
		FieldTagToTypeMap_.put(798,2);
		FieldTagToTypeMap_.put(799,2);
		FieldTagToTypeMap_.put(800,2);
		FieldTagToTypeMap_.put(801,2);
		FieldTagToTypeMap_.put(802,10);
		FieldTagToTypeMap_.put(803,19);
		FieldTagToTypeMap_.put(804,10);
		FieldTagToTypeMap_.put(805,10);
		FieldTagToTypeMap_.put(806,10);
		FieldTagToTypeMap_.put(807,10);
		FieldTagToTypeMap_.put(808,10);
		FieldTagToTypeMap_.put(809,10);
		FieldTagToTypeMap_.put(810,10);
		FieldTagToTypeMap_.put(811,10);
		FieldTagToTypeMap_.put(812,19);
		FieldTagToTypeMap_.put(813,10);
		FieldTagToTypeMap_.put(814,10);
		FieldTagToTypeMap_.put(815,10);
		FieldTagToTypeMap_.put(816,10);
		FieldTagToTypeMap_.put(817,10);
		FieldTagToTypeMap_.put(819,2);
		FieldTagToTypeMap_.put(820,10);
		FieldTagToTypeMap_.put(821,10);
		FieldTagToTypeMap_.put(822,10);
		FieldTagToTypeMap_.put(823,10);
		// Tags 2000 to 2004 and 2500 to 2506 all map to 10, the same code the long constructor
		// uses. Tags between these two runs, and between 2506 and 3000, have no entry and resolve
		// to 3.
		FieldTagToTypeMap_.put(2000,10);
		FieldTagToTypeMap_.put(2001,10);
		FieldTagToTypeMap_.put(2002,10);
		FieldTagToTypeMap_.put(2003,10);
		FieldTagToTypeMap_.put(2004,10);
		FieldTagToTypeMap_.put(2500,10);
		FieldTagToTypeMap_.put(2501,10);
		FieldTagToTypeMap_.put(2502,10);
		FieldTagToTypeMap_.put(2503,10);
		FieldTagToTypeMap_.put(2504,10);
		FieldTagToTypeMap_.put(2505,10);
		FieldTagToTypeMap_.put(2506,10);
		// Tags 3000 to 3170 form one unbroken run with no gaps, and the run mixes codes 2, 3, 10
		// and 19. If an entry is removed from the middle, that tag does not disappear: getType
		// falls back to 3 for it.
		FieldTagToTypeMap_.put(3000,10);
		FieldTagToTypeMap_.put(3001,2);
		FieldTagToTypeMap_.put(3002,3);
		FieldTagToTypeMap_.put(3003,2);
		FieldTagToTypeMap_.put(3004,2);
		FieldTagToTypeMap_.put(3005,2);
		FieldTagToTypeMap_.put(3006,3);
		FieldTagToTypeMap_.put(3007,3);
		FieldTagToTypeMap_.put(3008,10);
		FieldTagToTypeMap_.put(3009,2);
		FieldTagToTypeMap_.put(3010,3);
		FieldTagToTypeMap_.put(3011,3);
		FieldTagToTypeMap_.put(3012,2);
		FieldTagToTypeMap_.put(3013,2);
		FieldTagToTypeMap_.put(3014,3);
		FieldTagToTypeMap_.put(3015,10);
		FieldTagToTypeMap_.put(3016,10);
		FieldTagToTypeMap_.put(3017,2);
		FieldTagToTypeMap_.put(3018,2);
		FieldTagToTypeMap_.put(3019,2);
		FieldTagToTypeMap_.put(3020,2);
		FieldTagToTypeMap_.put(3021,19);
		FieldTagToTypeMap_.put(3022,19);
		FieldTagToTypeMap_.put(3023,19);
		FieldTagToTypeMap_.put(3024,10);
		FieldTagToTypeMap_.put(3025,10);
		FieldTagToTypeMap_.put(3026,3);
		FieldTagToTypeMap_.put(3027,10);
		FieldTagToTypeMap_.put(3028,3);
		FieldTagToTypeMap_.put(3029,3);
		FieldTagToTypeMap_.put(3030,19);
		FieldTagToTypeMap_.put(3031,19);
		FieldTagToTypeMap_.put(3032,3);
		FieldTagToTypeMap_.put(3033,3);
		FieldTagToTypeMap_.put(3034,3);
		FieldTagToTypeMap_.put(3035,3);
		FieldTagToTypeMap_.put(3036,3);
		FieldTagToTypeMap_.put(3037,3);
		FieldTagToTypeMap_.put(3038,3);
		FieldTagToTypeMap_.put(3039,2);
		FieldTagToTypeMap_.put(3040,2);
		FieldTagToTypeMap_.put(3041,3);
		FieldTagToTypeMap_.put(3042,3);
		FieldTagToTypeMap_.put(3043,2);
		FieldTagToTypeMap_.put(3044,2);
		FieldTagToTypeMap_.put(3045,10);
		FieldTagToTypeMap_.put(3046,10);
		FieldTagToTypeMap_.put(3047,2);
		FieldTagToTypeMap_.put(3048,3);
		FieldTagToTypeMap_.put(3049,2);
		FieldTagToTypeMap_.put(3050,10);
		FieldTagToTypeMap_.put(3051,10);
		FieldTagToTypeMap_.put(3052,19);
		FieldTagToTypeMap_.put(3053,2);
		FieldTagToTypeMap_.put(3054,2);
		FieldTagToTypeMap_.put(3055,3);
		FieldTagToTypeMap_.put(3056,3);
		FieldTagToTypeMap_.put(3057,3);
		FieldTagToTypeMap_.put(3058,3);
		FieldTagToTypeMap_.put(3059,3);
		FieldTagToTypeMap_.put(3060,2);
		FieldTagToTypeMap_.put(3061,2);
		FieldTagToTypeMap_.put(3062,3);
		FieldTagToTypeMap_.put(3063,3);
		FieldTagToTypeMap_.put(3064,3);
		FieldTagToTypeMap_.put(3065,3);
		FieldTagToTypeMap_.put(3066,3);
		FieldTagToTypeMap_.put(3067,3);
		FieldTagToTypeMap_.put(3068,10);
		FieldTagToTypeMap_.put(3069,3);
		FieldTagToTypeMap_.put(3070,3);
		FieldTagToTypeMap_.put(3071,3);
		FieldTagToTypeMap_.put(3072,19);
		FieldTagToTypeMap_.put(3073,19);
		FieldTagToTypeMap_.put(3074,19);
		FieldTagToTypeMap_.put(3075,3);
		FieldTagToTypeMap_.put(3076,3);
		FieldTagToTypeMap_.put(3077,3);
		FieldTagToTypeMap_.put(3078,3);
		FieldTagToTypeMap_.put(3079,3);
		FieldTagToTypeMap_.put(3080,2);
		FieldTagToTypeMap_.put(3081,3);
		FieldTagToTypeMap_.put(3082,3);
		FieldTagToTypeMap_.put(3083,3);
		FieldTagToTypeMap_.put(3084,3);
		FieldTagToTypeMap_.put(3085,3);
		FieldTagToTypeMap_.put(3086,2);
		FieldTagToTypeMap_.put(3087,2);
		FieldTagToTypeMap_.put(3088,2);
		FieldTagToTypeMap_.put(3089,2);
		FieldTagToTypeMap_.put(3090,2);
		FieldTagToTypeMap_.put(3091,2);
		FieldTagToTypeMap_.put(3092,10);
		FieldTagToTypeMap_.put(3093,2);
		FieldTagToTypeMap_.put(3094,2);
		FieldTagToTypeMap_.put(3095,2);
		FieldTagToTypeMap_.put(3096,2);
		FieldTagToTypeMap_.put(3097,2);
		FieldTagToTypeMap_.put(3098,2);
		FieldTagToTypeMap_.put(3099,2);
		FieldTagToTypeMap_.put(3100,2);
		FieldTagToTypeMap_.put(3101,2);
		FieldTagToTypeMap_.put(3102,2);
		FieldTagToTypeMap_.put(3103,2);
		FieldTagToTypeMap_.put(3104,2);
		FieldTagToTypeMap_.put(3105,2);
		FieldTagToTypeMap_.put(3106,2);
		FieldTagToTypeMap_.put(3107,2);
		FieldTagToTypeMap_.put(3108,2);
		FieldTagToTypeMap_.put(3109,2);
		FieldTagToTypeMap_.put(3110,2);
		FieldTagToTypeMap_.put(3111,2);
		FieldTagToTypeMap_.put(3112,2);
		FieldTagToTypeMap_.put(3113,2);
		FieldTagToTypeMap_.put(3114,2);
		FieldTagToTypeMap_.put(3115,2);
		FieldTagToTypeMap_.put(3116,2);
		FieldTagToTypeMap_.put(3117,2);
		FieldTagToTypeMap_.put(3118,2);
		FieldTagToTypeMap_.put(3119,2);
		FieldTagToTypeMap_.put(3120,2);
		FieldTagToTypeMap_.put(3121,2);
		FieldTagToTypeMap_.put(3122,2);
		FieldTagToTypeMap_.put(3123,3);
		FieldTagToTypeMap_.put(3124,10);
		FieldTagToTypeMap_.put(3125,3);
		FieldTagToTypeMap_.put(3126,3);
		FieldTagToTypeMap_.put(3127,3);
		FieldTagToTypeMap_.put(3128,3);
		FieldTagToTypeMap_.put(3129,10);
		FieldTagToTypeMap_.put(3130,10);
		FieldTagToTypeMap_.put(3131,10);
		FieldTagToTypeMap_.put(3132,3);
		FieldTagToTypeMap_.put(3133,10);
		FieldTagToTypeMap_.put(3134,3);
		FieldTagToTypeMap_.put(3135,3);
		FieldTagToTypeMap_.put(3136,2);
		FieldTagToTypeMap_.put(3137,3);
		FieldTagToTypeMap_.put(3138,19);
		FieldTagToTypeMap_.put(3139,10);
		FieldTagToTypeMap_.put(3140,10);
		FieldTagToTypeMap_.put(3141,19);
		FieldTagToTypeMap_.put(3142,19);
		FieldTagToTypeMap_.put(3143,2);
		FieldTagToTypeMap_.put(3144,2);
		FieldTagToTypeMap_.put(3145,2);
		FieldTagToTypeMap_.put(3146,2);
		FieldTagToTypeMap_.put(3147,10);
		FieldTagToTypeMap_.put(3148,2);
		FieldTagToTypeMap_.put(3149,19);
		FieldTagToTypeMap_.put(3150,2);
		FieldTagToTypeMap_.put(3151,19);
		FieldTagToTypeMap_.put(3152,10);
		FieldTagToTypeMap_.put(3153,2);
		FieldTagToTypeMap_.put(3154,3);
		FieldTagToTypeMap_.put(3155,3);
		FieldTagToTypeMap_.put(3156,19);
		FieldTagToTypeMap_.put(3157,19);
		FieldTagToTypeMap_.put(3158,19);
		FieldTagToTypeMap_.put(3159,3);
		FieldTagToTypeMap_.put(3160,19);
		FieldTagToTypeMap_.put(3161,2);
		FieldTagToTypeMap_.put(3162,19);
		FieldTagToTypeMap_.put(3163,19);
		FieldTagToTypeMap_.put(3164,10);
		FieldTagToTypeMap_.put(3165,2);
		FieldTagToTypeMap_.put(3166,3);
		FieldTagToTypeMap_.put(3167,2);
		FieldTagToTypeMap_.put(3168,2);
		FieldTagToTypeMap_.put(3169,3);
		FieldTagToTypeMap_.put(3170,3);
		// Only 3666 and 3668 to 3670 are listed here. 3667 is absent and therefore reads back as 3
		// through getType.
		FieldTagToTypeMap_.put(3666,3);
		FieldTagToTypeMap_.put(3668,10);
		FieldTagToTypeMap_.put(3669,3);
		FieldTagToTypeMap_.put(3670,3);
		// Tags 5000 to 5077 have gaps, such as 5009, 5014, 5016 and 5021. Those gaps resolve to 3,
		// the code that many of their listed neighbours also carry.
		FieldTagToTypeMap_.put(5000,10);
		FieldTagToTypeMap_.put(5001,10);
		FieldTagToTypeMap_.put(5002,10);
		FieldTagToTypeMap_.put(5003,3);
		FieldTagToTypeMap_.put(5004,10);
		FieldTagToTypeMap_.put(5005,3);
		FieldTagToTypeMap_.put(5006,3);
		FieldTagToTypeMap_.put(5007,3);
		FieldTagToTypeMap_.put(5008,3);
		FieldTagToTypeMap_.put(5010,3);
		FieldTagToTypeMap_.put(5011,10);
		FieldTagToTypeMap_.put(5012,3);
		FieldTagToTypeMap_.put(5013,3);
		FieldTagToTypeMap_.put(5015,3);
		FieldTagToTypeMap_.put(5017,10);
		FieldTagToTypeMap_.put(5018,3);
		FieldTagToTypeMap_.put(5019,3);
		FieldTagToTypeMap_.put(5020,3);
		FieldTagToTypeMap_.put(5022,3);
		FieldTagToTypeMap_.put(5023,3);
		FieldTagToTypeMap_.put(5024,10);
		FieldTagToTypeMap_.put(5025,3);
		FieldTagToTypeMap_.put(5026,10);
		FieldTagToTypeMap_.put(5027,10);
		FieldTagToTypeMap_.put(5028,3);
		FieldTagToTypeMap_.put(5029,3);
		FieldTagToTypeMap_.put(5030,3);
		FieldTagToTypeMap_.put(5031,10);
		FieldTagToTypeMap_.put(5032,10);
		FieldTagToTypeMap_.put(5033,3);
		FieldTagToTypeMap_.put(5034,10);
		FieldTagToTypeMap_.put(5035,10);
		FieldTagToTypeMap_.put(5036,3);
		FieldTagToTypeMap_.put(5037,10);
		FieldTagToTypeMap_.put(5038,10);
		FieldTagToTypeMap_.put(5040,3);
		FieldTagToTypeMap_.put(5041,3);
		FieldTagToTypeMap_.put(5042,19);
		FieldTagToTypeMap_.put(5043,10);
		FieldTagToTypeMap_.put(5044,3);
		FieldTagToTypeMap_.put(5045,10);
		FieldTagToTypeMap_.put(5046,3);
		FieldTagToTypeMap_.put(5047,10);
		FieldTagToTypeMap_.put(5048,19);
		FieldTagToTypeMap_.put(5049,19);
		FieldTagToTypeMap_.put(5050,10);
		FieldTagToTypeMap_.put(5051,3);
		FieldTagToTypeMap_.put(5052,10);
		FieldTagToTypeMap_.put(5053,3);
		FieldTagToTypeMap_.put(5057,10);
		FieldTagToTypeMap_.put(5061,10);
		FieldTagToTypeMap_.put(5065,10);
		FieldTagToTypeMap_.put(5066,10);
		FieldTagToTypeMap_.put(5067,10);
		FieldTagToTypeMap_.put(5068,10);
		FieldTagToTypeMap_.put(5069,10);
		FieldTagToTypeMap_.put(5070,10);
		FieldTagToTypeMap_.put(5071,3);
		FieldTagToTypeMap_.put(5072,10);
		FieldTagToTypeMap_.put(5073,10);
		FieldTagToTypeMap_.put(5074,10);
		FieldTagToTypeMap_.put(5075,10);
		FieldTagToTypeMap_.put(5076,10);
		FieldTagToTypeMap_.put(5077,10);
		// Every entry from 6000 to 6071 stores 3, and 6005 is not listed at all. getType therefore
		// returns 3 for every tag in this range, because an explicit 3 gives the same result as no
		// entry. Only an entry with a different code changes what callers see.
		FieldTagToTypeMap_.put(6000,3);
		FieldTagToTypeMap_.put(6001,3);
		FieldTagToTypeMap_.put(6002,3);
		FieldTagToTypeMap_.put(6003,3);
		FieldTagToTypeMap_.put(6004,3);
		FieldTagToTypeMap_.put(6006,3);
		FieldTagToTypeMap_.put(6007,3);
		FieldTagToTypeMap_.put(6008,3);
		FieldTagToTypeMap_.put(6009,3);
		FieldTagToTypeMap_.put(6010,3);
		FieldTagToTypeMap_.put(6011,3);
		FieldTagToTypeMap_.put(6012,3);
		FieldTagToTypeMap_.put(6013,3);
		FieldTagToTypeMap_.put(6014,3);
		FieldTagToTypeMap_.put(6015,3);
		FieldTagToTypeMap_.put(6016,3);
		FieldTagToTypeMap_.put(6017,3);
		FieldTagToTypeMap_.put(6018,3);
		FieldTagToTypeMap_.put(6019,3);
		FieldTagToTypeMap_.put(6020,3);
		FieldTagToTypeMap_.put(6021,3);
		FieldTagToTypeMap_.put(6022,3);
		FieldTagToTypeMap_.put(6023,3);
		FieldTagToTypeMap_.put(6024,3);
		FieldTagToTypeMap_.put(6025,3);
		FieldTagToTypeMap_.put(6026,3);
		FieldTagToTypeMap_.put(6027,3);
		FieldTagToTypeMap_.put(6028,3);
		FieldTagToTypeMap_.put(6029,3);
		FieldTagToTypeMap_.put(6030,3);
		FieldTagToTypeMap_.put(6031,3);
		FieldTagToTypeMap_.put(6032,3);
		FieldTagToTypeMap_.put(6033,3);
		FieldTagToTypeMap_.put(6034,3);
		FieldTagToTypeMap_.put(6035,3);
		FieldTagToTypeMap_.put(6036,3);
		FieldTagToTypeMap_.put(6037,3);
		FieldTagToTypeMap_.put(6038,3);
		FieldTagToTypeMap_.put(6039,3);
		FieldTagToTypeMap_.put(6040,3);
		FieldTagToTypeMap_.put(6041,3);
		FieldTagToTypeMap_.put(6042,3);
		FieldTagToTypeMap_.put(6043,3);
		FieldTagToTypeMap_.put(6044,3);
		FieldTagToTypeMap_.put(6045,3);
		FieldTagToTypeMap_.put(6046,3);
		FieldTagToTypeMap_.put(6047,3);
		FieldTagToTypeMap_.put(6048,3);
		FieldTagToTypeMap_.put(6049,3);
		FieldTagToTypeMap_.put(6050,3);
		FieldTagToTypeMap_.put(6051,3);
		FieldTagToTypeMap_.put(6052,3);
		FieldTagToTypeMap_.put(6053,3);
		FieldTagToTypeMap_.put(6054,3);
		FieldTagToTypeMap_.put(6055,3);
		FieldTagToTypeMap_.put(6056,3);
		FieldTagToTypeMap_.put(6057,3);
		FieldTagToTypeMap_.put(6058,3);
		FieldTagToTypeMap_.put(6059,3);
		FieldTagToTypeMap_.put(6060,3);
		FieldTagToTypeMap_.put(6061,3);
		FieldTagToTypeMap_.put(6062,3);
		FieldTagToTypeMap_.put(6063,3);
		FieldTagToTypeMap_.put(6064,3);
		FieldTagToTypeMap_.put(6065,3);
		FieldTagToTypeMap_.put(6066,3);
		FieldTagToTypeMap_.put(6067,3);
		FieldTagToTypeMap_.put(6068,3);
		FieldTagToTypeMap_.put(6069,3);
		FieldTagToTypeMap_.put(6070,3);
		FieldTagToTypeMap_.put(6071,3);
		// Tag 13193 stands alone between the 6000 run and the 32696 run. Every other tag in that
		// span resolves to 3.
		FieldTagToTypeMap_.put(13193,10);
		// Tags are plain ints, so numbers beyond 32767, such as 32768 here and the 49138 run
		// below, are stored with no special handling. The run from 32696 to 32768 has gaps, for
		// example 32704 to 32709, which fall back to 3.
		FieldTagToTypeMap_.put(32696,10);
		FieldTagToTypeMap_.put(32697,10);
		FieldTagToTypeMap_.put(32698,10);
		FieldTagToTypeMap_.put(32699,10);
		FieldTagToTypeMap_.put(32700,10);
		FieldTagToTypeMap_.put(32701,10);
		FieldTagToTypeMap_.put(32702,10);
		FieldTagToTypeMap_.put(32703,10);
		FieldTagToTypeMap_.put(32710,10);
		FieldTagToTypeMap_.put(32711,10);
		FieldTagToTypeMap_.put(32712,10);
		FieldTagToTypeMap_.put(32713,10);
		FieldTagToTypeMap_.put(32720,10);
		FieldTagToTypeMap_.put(32742,10);
		FieldTagToTypeMap_.put(32743,10);
		FieldTagToTypeMap_.put(32744,10);
		FieldTagToTypeMap_.put(32745,10);
		FieldTagToTypeMap_.put(32746,10);
		FieldTagToTypeMap_.put(32747,10);
		FieldTagToTypeMap_.put(32748,10);
		FieldTagToTypeMap_.put(32752,10);
		FieldTagToTypeMap_.put(32753,10);
		FieldTagToTypeMap_.put(32757,3);
		FieldTagToTypeMap_.put(32758,3);
		FieldTagToTypeMap_.put(32759,10);
		FieldTagToTypeMap_.put(32762,10);
		FieldTagToTypeMap_.put(32763,10);
		FieldTagToTypeMap_.put(32764,10);
		FieldTagToTypeMap_.put(32766,3);
		FieldTagToTypeMap_.put(32767,10);
		FieldTagToTypeMap_.put(32768,10);
		// In the run from 49138 to 49226, the block from 49178 to 49200 maps to 2 without a break.
		// 49201 switches to 10, and 49202 to 49212 return to 2.
		FieldTagToTypeMap_.put(49138,10);
		FieldTagToTypeMap_.put(49148,10);
		FieldTagToTypeMap_.put(49151,19);
		FieldTagToTypeMap_.put(49152,2);
		FieldTagToTypeMap_.put(49153,2);
		FieldTagToTypeMap_.put(49154,2);
		FieldTagToTypeMap_.put(49155,2);
		FieldTagToTypeMap_.put(49156,10);
		FieldTagToTypeMap_.put(49168,3);
		FieldTagToTypeMap_.put(49169,10);
		FieldTagToTypeMap_.put(49170,10);
		FieldTagToTypeMap_.put(49171,10);
		FieldTagToTypeMap_.put(49172,10);
		FieldTagToTypeMap_.put(49173,10);
		FieldTagToTypeMap_.put(49174,10);
		FieldTagToTypeMap_.put(49175,3);
		FieldTagToTypeMap_.put(49176,3);
		FieldTagToTypeMap_.put(49177,10);
		FieldTagToTypeMap_.put(49178,2);
		FieldTagToTypeMap_.put(49179,2);
		FieldTagToTypeMap_.put(49180,2);
		FieldTagToTypeMap_.put(49181,2);
		FieldTagToTypeMap_.put(49182,2);
		FieldTagToTypeMap_.put(49183,2);
		FieldTagToTypeMap_.put(49184,2);
		FieldTagToTypeMap_.put(49185,2);
		FieldTagToTypeMap_.put(49186,2);
		FieldTagToTypeMap_.put(49187,2);
		FieldTagToTypeMap_.put(49188,2);
		FieldTagToTypeMap_.put(49189,2);
		FieldTagToTypeMap_.put(49190,2);
		FieldTagToTypeMap_.put(49191,2);
		FieldTagToTypeMap_.put(49192,2);
		FieldTagToTypeMap_.put(49193,2);
		FieldTagToTypeMap_.put(49194,2);
		FieldTagToTypeMap_.put(49195,2);
		FieldTagToTypeMap_.put(49196,2);
		FieldTagToTypeMap_.put(49197,2);
		FieldTagToTypeMap_.put(49198,2);
		FieldTagToTypeMap_.put(49199,2);
		FieldTagToTypeMap_.put(49200,2);
		FieldTagToTypeMap_.put(49201,10);
		FieldTagToTypeMap_.put(49202,2);
		FieldTagToTypeMap_.put(49203,2);
		FieldTagToTypeMap_.put(49204,2);
		FieldTagToTypeMap_.put(49205,2);
		FieldTagToTypeMap_.put(49206,2);
		FieldTagToTypeMap_.put(49207,2);
		FieldTagToTypeMap_.put(49208,2);
		FieldTagToTypeMap_.put(49209,2);
		FieldTagToTypeMap_.put(49210,2);
		FieldTagToTypeMap_.put(49211,2);
		FieldTagToTypeMap_.put(49212,2);
		FieldTagToTypeMap_.put(49214,10);
		FieldTagToTypeMap_.put(49215,3);
		FieldTagToTypeMap_.put(49216,10);
		FieldTagToTypeMap_.put(49217,10);
		FieldTagToTypeMap_.put(49218,10);
		FieldTagToTypeMap_.put(49219,10);
		FieldTagToTypeMap_.put(49222,10);
		FieldTagToTypeMap_.put(49223,10);
		FieldTagToTypeMap_.put(49226,3);
		// The last three keys are Integer.MAX_VALUE minus 1, 2 and 3, at the top of the int range.
		// They are put in descending order. That order changes nothing, because each put targets a
		// distinct key and lookups go by key.
		FieldTagToTypeMap_.put(2147483646,19);
		FieldTagToTypeMap_.put(2147483645,19);
		FieldTagToTypeMap_.put(2147483644,2);
	}
	
	/** 
	 * Fields tag # 
	 */
	protected int tag_;


	/**
	 * Create a new field
	 * @param tag the field's tag #
	 * @param value the field's value
	 */
	public CTFField(int tag, String value) {
		// The String constructor always passes type 3, whatever the table says for the tag. For
		// example, new CTFField(8, "1.5") has type 3 even though getType(8) is 2. Java requires
		// the super call to come first; setValue then stores the string through Value, and tag_ is
		// assigned last.
		super(3);
		setValue(value);
		this.tag_ = tag;
	}

	/**
	 * Create a new field
	 * @param tag the field's tag #
	 * @param value the field's value
	 */
	public CTFField(int tag, double value) {
		// The double constructor always passes type 2, whatever the tag's table entry holds. For
		// example, new CTFField(5, 2.0) has type 2 although getType(5) returns 3.
		super(2);
		setValue(value);
		this.tag_ = tag;
	}

	/**
	 * Create a new field
	 * @param tag the field's tag #
	 * @param value the field's value
	 */
	public CTFField(int tag, int value) {
		// The int constructor always passes type 1. No table entry uses 1, so a field built this
		// way never has the type that getType reports for any tag. setValue(int) resolves by
		// overload to the int variant, not the long one.
		super(1);
		setValue(value);
		this.tag_ = tag;
	}	

	/**
	 * Create a new field
	 * @param tag the field's tag #
	 * @param value the field's value
	 */
	public CTFField(int tag, long value) {
		// The long constructor always passes type 10. It makes the same setValue(long) call as the
		// (int, int, long) constructor below; the two differ only in where the type code comes
		// from. For example, new CTFField(3, 5L) matches the table entry for tag 3, which is also
		// 10.
		super(10);
		setValue(value);
		this.tag_ = tag;
	}	

	/**
	 * Create a new field
	 * @param tag the field's tag #
	 * @param type the type of this field
	 * @param date the field's value
	 */
	public CTFField(int tag, int type, Date date) {
		// Here the caller chooses the type instead of taking it from the argument. Passing
		// getType(tag) keeps the field consistent with the table; for tag 292 that gives
		// typeMMDDYY. Nothing in this constructor compares type with the tag's registered code, so
		// a mismatched pair is stored as given.
		super(type);
		setValue(date);
		this.tag_ = tag;
	}	

	/**
	 * Create a new field
	 * @param tag the field's tag #
	 * @param type the type of this field
	 * @param value the field's value
	 */
	public CTFField(int tag, int type, long value) {
		// Same pattern as the Date constructor, but the value is a long. For example, new
		// CTFField(16, getType(16), v) produces a field whose type is 19 and whose value was
		// stored through setValue(long). Any type code is accepted, including 10000 for tag 292.
		super(type);
		setValue(value);
		this.tag_ = tag;
	}	

	/**
	 * Get the field's tag #
	 * @return the field's tag #
	 */
	public int getTag() { return tag_; }

	/**
	 * Get the field's value
	 */
	public Value getValue() { return this; }

	/**
	 * Check if this field is equal to another field
	 */
	public boolean equals(Object obj) {
		// Two fields are equal only when their tags match and the inherited Value comparison also
		// succeeds. The tag test runs first, so fields with different tags never reach Value's
		// comparison. An argument that is a Value but not a CTFField, or null, always yields
		// false.
		if (obj != null && obj instanceof CTFField) 
			return tag_ == ((CTFField)obj).tag_ && super.equals((Value)obj);
		else
			return false;
	}

	/**
	 * Get the human readable string of this field
	 * @return formatted string, includes tag # & field value
	 */
	public String toString() {
		// Builds text of the form CTFField [tag:typeName:value]. For tag 8 it starts with
		// "CTFField [8:", then adds the name convertTypeToString produces for this field's own
		// type, a colon, stringValue() and a closing bracket. The type shown is the one held by
		// this instance, which can differ from getType(tag_).
		return "CTFField [" + tag_ + ":"  + convertTypeToString(this.type()) +  ":"+ stringValue() +"]";
	}

	/**
	 * Get the data type registered for a tag #
	 * @return the registered type, or 3 when the tag # is unknown
	 */
	public static int getType(int tagNumber) {
		// Reads the table shared by all fields; the static block or setFieldType may have written
		// the entry. As the next line's test shows, a tag that has no entry comes back from this
		// map as Integer.MIN_VALUE.
		int type = FieldTagToTypeMap_.get(tagNumber);  
		// Turns a miss into 3. For example, getType(1) gives 3 because tag 1 is not listed,
		// getType(8) gives 2, and getType(292) gives 10000. If a tag were registered with
		// Integer.MIN_VALUE as its type, it would be indistinguishable from a missing tag and
		// would also read back as 3.
		return type == Integer.MIN_VALUE ? 3 : type;
	}

	/**
	 * Register the data type of a tag #
	 */
	public static void setFieldType(int tagNumber, int type) {
		// Writes into the same static table that getType reads, so every later lookup in the
		// process sees the registration, not just lookups for one field. The static block has
		// already finished before any call here can run, so it cannot overwrite entries added this
		// way. The constructors with fixed types never consult the table, so they are not
		// affected.
		FieldTagToTypeMap_.put(tagNumber, type);
	}
}
