/*
 * Runs one screen of a golf game, keeping all of its state in static fields of g. update advances
 * several nested state machines once per frame: a loader keyed by g.bO, a screen state keyed by
 * g.R, a swing meter keyed by g.au_2, and a view mode keyed by g.I. paint draws the view that
 * matches g.I, using renderWorld for mode 1. update sets the redraw flags P_3 and Q_3, and paint
 * reads them and then clears them. startShot and setMode switch between views, and setMode's S_3
 * flag makes the next renderWorld rebuild its whole tile window.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen 
{

/**
 * Stores pS in the low 6 bits of g.b_6[t], so values above 63 lose their high bits. The top two
 * bits hold a comparison with g.s(t): 2 when g.s(t) is below pS, 1 when it is above, and 0 when
 * they are equal or g.cB is not positive. For example, pS = 5 and g.s(t) = 3 store (2 << 6) | 5 =
 * 133, which becomes -123 after the cast to byte.
 */
static void setTileState (int t, int pS)
{
	int oLC = 0;
	if  (g.cB > 0)
	{
		int s = g.s (t);
		if (s < pS)
		{
			oLC = 2;
		}
		else if (s > pS)
		{
			oLC = 1;
		}
	}
	g.b_6 [t] = (byte) (oLC << 6 | pS & 0x3F);
}


/**
 * Saves the first two entries of g.e_4 and the value of g.a_14 into slot i of three parallel
 * arrays. popState reads the same slot back, so each slot must be pushed before it is popped.
 */
static void pushState (int i)
{
	g.r_3 [i] = g.e_4 [0];
	g.s_3 [i] = g.e_4 [1];
	g.m_7 [i] = g.a_14;
}


/**
 * Restores slot i by passing the saved x and y, plus g.g(x, y), into g.a for both g.e_4 and g.f_4.
 * It also puts back the saved g.a_14.
 */
static void popState (int i)
{
	int x = g.r_3 [i];
	int y = g.s_3 [i];
	int t = g.g (x, y);
	
	g.a (g.e_4, x, y, t);
	g.a (g.f_4, x, y, t);
	g.a_14 = g.m_7 [i];
}


/**
 * Bubble sort of the first g.H rows of g.d_5, in ascending order of column 1. Each pass moves the
 * largest remaining key to position i.
 */
static void sortEntries ()
{
	for (int i = g.H - 1; i >= 0; i--)
	{
		for (int j = 1; j <= i; j++)
		{
			if (g.d_5 [j - 1] [1] > g.d_5 [j] [1])
			{
				// Whole rows are swapped, all 11 columns, so every field in a row stays with its
				// key.
				for (int k = 0; k < 11; k++)
				{
					int tmp = g.d_5 [j - 1] [k];
					g.d_5 [j - 1] [k] = g.d_5 [j] [k];
					g.d_5 [j] [k] = tmp;
				}
			}
		}
	}
}


/**
 * Tests the movement segment sP to eP against the object i, centred at oP, whose shape code is
 * g.e_5[i][0]. A[0] becomes 1 for a hit and 0 for a miss. Other shape codes leave A untouched. For
 * shape 1, a hit also moves eP back to the point of contact.
 */
static void computeCollision (int [] A, int i, int [] sP, int [] eP, int [] oP)
{
	long j = 0;
	long k = 0;

	switch (g.e_5 [i] [0])
	{
		case 1:
			// The shape's size fields are whole units, and shifting by 16 puts them on the same
			// 16.16 scale as the points. A segment lying wholly below or wholly above the height
			// band is rejected at once.
			int sZ = g.e_5 [i] [2] << 16;
			int eZ = g.e_5 [i] [3] << 16;

			if (sP [2] < sZ && eP [2] < sZ)
			{
				A [0] = 0;
				return;
			}
			else if (sP [2] > eZ && eP [2] > eZ)
			{
				A [0] = 0;
				return;
			}

			j = sP [0] - oP [0];
			k = sP [1] - oP [1];

			long jj = eP [0] - oP [0];
			long kk = eP [1] - oP [1];

			long r = g.e_5 [i] [1] << 16;

			// Cheap rejection: both endpoints lie beyond the same side of the square of half-width
			// r around the centre.
			if (j < -r && jj < -r || j > r && jj > r || k < -r && kk < -r || k > r && kk > r)
			{
				A [0] = 0;
				return;
			}

			// Dropping 8 fractional bits here keeps the products below smaller, since they
			// multiply up to four coordinates together.
			j >>= 8;
			k >>= 8;
			jj >>= 8;
			kk >>= 8;
			r >>= 8;

			// With P the start point relative to the centre and D = end - start, the circle test
			// is b·t² + c·t + (|P|² - r²) = 0, where b = |D|², c = 2·P·D, and d is the
			// discriminant.
			long a = r * r;
			long b = (jj - j) * (jj - j) + (kk - k) * (kk - k);
			long c = ((jj - j) * j + (kk - k) * k) << 1;
			long d = c * c - (b * (j * j + k * k - a) << 2);

			// A negative d means the line misses the circle. b of zero means the segment has no
			// length in the plane, so the division below would be by zero.
			if (d < 0)
			{
				A [0] = 0;
				return;
			}
			else if (b == 0)
			{
				A [0] = 0;
				return;
			}

			d = g.a (d);

			// Shifting left by 9 and dividing by b yields (-c ± d) / (2b) in units where 1024 is
			// the end of the segment and 0 is its start.
			long t1 = (-c + d << 9) / b;
			long t2 = (-c - d << 9) / b;

			if (t1 > t2)
			{
				long t = t1;
				t1 = t2;
				t2 = t;
			}

			// Both roots lie outside 0..1024, so the contact is not within this segment.
			if (t1 > 1024 || t2 < 0)
			{
				A [0] = 0;
				return;
			}

			// A negative first root means the start is already inside the circle, so contact is
			// placed at the start.
			t1 = (t1 < 0 ? 0 : t1);

			// Scales D by t1/1024 and restores the 8 dropped bits before adding it to the start
			// point.
			eP [0] = (int) (sP [0] + (((jj - j) * t1 / 1024) << 8));
			eP [1] = (int) (sP [1] + (((kk - k) * t1 / 1024) << 8));

			// k_4 is the contact point minus the centre, and j_4 is the movement. Both have zero
			// height and pass through g.a_10 before their difference is taken and passed through
			// g.a_10 again.
			g.k_4 [0] = eP [0] - oP [0];
			g.k_4 [1] = eP [1] - oP [1];
			g.k_4 [2] = 0;

			g.a_10 (g.k_4);
			g.j_4 [0] = eP [0] - sP [0];
			g.j_4 [1] = eP [1] - sP [1];
			g.j_4 [2] = 0;

			g.a_10 (g.j_4);
			g.k_4 [0] -= g.j_4 [0];
			g.k_4 [1] -= g.j_4 [1];
			g.a_10 (g.k_4);

			// Output layout: A[2..4] is the contact point, A[7..9] is the combined k_4 vector, and
			// A[6] is 0x4000. A[5] is not written.
			A [0] = 1;
			A [1] = 0;
			A [2] = eP [0];
			A [3] = eP [1];
			A [4] = eP [2];
			A [7] = g.k_4 [0];
			A [8] = g.k_4 [1];
			A [9] = g.k_4 [2];
			A [6] = 0x4000;
			break;
		// Shape 3 is a box around oP. Its half-extents come from g.b applied to the two size
		// fields, each shifted into 16.16, together with 0x8000.
		case 3:
			int sX = oP [0] - g.b (g.e_5 [i] [1] << 16, 0x8000);
			int eX = oP [0] + g.b (g.e_5 [i] [1] << 16, 0x8000);
			int sY = oP [1] - g.b (g.e_5 [i] [2] << 16, 0x8000);
			int eY = oP [1] + g.b (g.e_5 [i] [2] << 16, 0x8000);

			int _sP0 = sP [0];
			int _eP0 = eP [0];
			int _sP1 = sP [1];
			int _eP1 = eP [1];

			// A hit is reported unless both endpoints are past the same side of the box on one
			// axis. No entry of A other than A[0] is set for this shape.
			if ((_sP0 < sX && _eP0 < sX) || (_sP0 > eX && _eP0 > eX) || (_sP1 < sY && _eP1 < sY) || (_sP1 > eY && _eP1 > eY))
			{
				A [0] = 0;
			}
			else
			{
				A [0] = 1;
			}
			break;
	}
}


/**
 * Setting S_3 makes the next renderWorld redraw every tile instead of scrolling.
 */
static void setMode (int m)
{
	g.I = m;
	g.S_3 = true;
}


/**
 * Runs once per frame. The loader stage, the g.R screen handler and the g.I view handler run in
 * that order, and early returns skip the later stages.
 */
static void update ()
{
	// Held direction input in view 0 while the meter is idle keeps the redraw flags raised for the
	// next two frames through the countdown J.
	if (g.I == 0 && g.au_2 == 0 && (g.p || g.q || g.l_4))
		g.J = 2;

	if (g.J > 0)
	{
		g.P_3 = true;
		g.Q_3 = true;
		g.J--;
	}

	if (g.a_5 ())
	{
		return;
	}

	// Loader stages: 0 starts n with g.bQ, 1 waits for g.f_5, 2 counts down g.bP, and 3 waits for
	// g.f_5 again. Stage 4 is the end, and startShot also sets it directly.
	switch (g.bO)
	{
		// No break here, so stage 0 falls into stage 1's check in the same frame.
		case 0:
			n.a (g.bQ);
			g.bO = 1;
		case 1:
			if (g.f_5 ())
			{
				g.bO = 2;

				if ( (g.c_14).compareTo ((g.a_8 (141))) == 0)
				{
					g.b_4 (-1);
				}
				else if ( (g.c_14).compareTo ((g.a_8 (138))) == 0)
				{
					g.b_4 (-1);
				}
			}
			break;
		case 2:
			// g.bY cycles from 0 to g.bX - 1 and wraps.
			if (++g.bY >= g.bX)
			{
				g.bY = 0;
			}

			// -10000 marks the countdown as off. The post-decrement compares the old value, so the
			// shift-down runs on the frame g.bP is 0 or less, and the stage then moves to 3.
			if (g.bP != -10000)
			{
				if (g.bP-- <= 0)
				{
					for (int i = 0; i < g.bN; i++)
					{
						// Drops 16 fractional bits from the first g.bN entries of four arrays.
						g.ag_2 [i] >>= 16;
						g.ah_2 [i] >>= 16;
						g.an_3 [i] >>= 16;
						g.ao_3 [i] >>= 16;
					}

					n.a (g.bR);
					g.bO = 3;
				}
			}
			break;
		case 3:
			if (g.f_5 ())
			{
				g.bO = 4;
			}
			break;
	}

	g.a_16.b_2 ();

	if (g.R != 48)
	{
		g.o ();
	}

	// Nothing past this point runs unless g.j_2 is 4 and g.d_3 is clear. paint clears g.d_3 once a
	// choice is made from its score list.
	if (g.j_2 != 4)
		return;

	if (g.d_3)
		return;

	if (g.d_4 (g.t) && (g.k_3 || g.U_3) && !g.V_3 && g.R != 11 && g.R != 48)
	{
		g.U_3 = true;
		g.V_3 = true;

		if (g.R != 14 && g.R != 0)
		{
			g.y ();
		}
	}

	if (g.R == 5 || g.R == 48 || g.R == 19 || g.R == 0 && g.I == 1)
	{
		g.P_3 = true;
		g.Q_3 = true;
		g.R_3 = false;
	}

	if (g.I == 1 && g.P_3)
	{
		g.J_3 = false;
	}

	// Per-screen logic selected by g.R. The values 0, 2, 18 and 5 handle aiming, the swing meter,
	// the hit and the ball flight.
	switch (g.R)
	{
		case 0:
			if (!g.E_2 && g.I != 1)
			{
				// Key 9 jumps the meter straight to state 8 with the power g.az set to g.ay and no
				// second reading.
				if (g.c_3 && g.p_3 (9))
				{
					g.au_2 = 8;
					g.az = g.ay;
					g.aA = 0;
				}

				if (g.au_2 >= 1 && g.au_2 <= 2 && g.p_3 (6))
				{
					g.au_2 = 0;
					g.P_3 = true;
					g.Q_3 = true;
					g.F ();
				}

				// Meter stages: 2 is the power bar, 3 and 4 are transitions, 6 is the accuracy
				// bar, and 8 starts the swing. Stages 9 and 10 count down g.aD.
				switch (g.au_2)
				{
					case 0:
						// au_2 is set to 9 and then to 2 before this case ends. The power bar
						// starts at 0 with speed g.e_3().
						if (g.k_3)
						{
							g.au_2 = 9;

							g.aD = 0;
							g.av_2 = 0;
							g.az = 0;

							a.f ();
							g.aw_2 = g.e_3 ();
							g.ax_2 = 0;

							g.au_2 = 2;

							g.L = 0;
							g.e ();

							g.bn = 0;
							g.bo = 0;
						}
						break;
					// Pressing k_3 locks the power g.az. Without a press, g.av_2 moves by g.aw_2
					// and bounces between 0 and 0x640000, which is 100.0 in 16.16.
					case 2:
						if (g.k_3)
						{
							g.az = g.av_2;

							if (g.b_7 (g.f_4))
							{
								g.aA = 0;
								g.au_2 = 8;
							}
							else
							{
								g.au_2 = 3;
								g.aE = 0;
							}

							g.bo = 0;
							g.bn = 0;

							// Locking within 0x50000 (5.0) of g.ay, as measured through g.c, marks
							// L as 1.
							if (g.c (g.az - g.ay) < 0x50000)
							{
								g.L = 1;
							}
							break;
						}

						g.aw_2 = g.aw_2;

						g.av_2 += g.aw_2;
						if (g.av_2 > 0x640000)
						{
							g.av_2 = 0x640000;
							g.aw_2 = g.aw_2 = -g.aw_2;
						}
						else if (g.av_2 <= 0)
						{
							g.av_2 = 0;
							g.aw_2 = -g.aw_2;
						}
						break;
					// The value 0x640003 lies just above the bar's range, so stage 4 falls through
					// to stage 6 on its next frame unless g.av_2 is changed elsewhere first.
					case 3:
						g.au_2 = 4;

						g.av_2 = 0x640003;
						break;
					// Stage 6 starts from -10.0 and moves at a speed set by g.d_3() plus g.A(g.S).
					case 4:
						if (g.av_2 <= 0x640000 && g.av_2 > 0)
						{
							break;
						}

						g.au_2 = 6;

						g.av_2 = -655360;
						g.aw_2 = -(g.d_3 () + g.A (g.S));
						g.ax_2 = 0;
						break;
					// Waits until g.aE passes 5, which takes seven frames here, before going on to
					// stage 6.
					case 5:
						if (g.aE > 5)
						{
							g.aE = 0;
							g.au_2 = 6;
							break;
						}

						g.aE++;
						break;
					// The accuracy bar bounces between -8.0 and +8.0.
					case 6:
						if (g.k_3)
						{
							// The whole-unit part is kept, so 0x18000 gives g.aA = 1. A result
							// with g.c below 2 upgrades L from 1 to 3, and otherwise sets L to 2.
							g.aA = g.av_2 >> 16;
							g.au_2 = 8;

							if (g.c (g.aA) < 2)
							{
								if (g.L == 1)
								{
									g.L = 3;
									break;
								}

								g.L = 2;
							}
							break;
						}

						g.aw_2 = g.aw_2;

						g.av_2 += g.aw_2;
						if (g.av_2 <= -0x80000)
						{
							g.av_2 = -0x80000;
							g.aw_2 = g.aw_2 = -g.aw_2;
						}
						else if (g.av_2 >= 0x80000)
						{
							g.av_2 = 0x80000;
							g.aw_2 = g.aw_2 = -g.aw_2;
						}
						break;
					// Runs the swing for one frame. Club types where g.B(u) is 1 use sound 8.
					// Other clubs call playSwing with the power scaled by g.C(u) percent and
					// rounded.
					case 8:
						if (g.B (g.u) == 1)
						{
							if (g.u_2)
							{
								g.u_2 = false;
							}

							g.a_16 (8, 1);
						}
						else
						{
							// For example, az = 0x320000 (50.0) and g.C(u) = 80 give 0x280000, and
							// adding 0x8000 and shifting by 16 yields 40.
							playSwing ((g.az * g.C (g.u) / 100 + 0x8000) >> 16);
						}

						g.t_2 = !(g.B (g.u) == 1);

						g.f_2 (2);
						g.k_6 (0);

						g.K_3 = false;
						break;
					case 9:
						if ((--g.aD) <= 0)
						{
							g.aD = 0;
							a.f ();
						}
						break;
					case 10:
						if ((--g.aD) <= 0)
						{
							g.aD = 0;
							g.f_2 (0);
							g.K_3 = false;

							if (g.b_7 (g.f_4))
							{
								g.a_16 (7, -1);
							}

							g.au_2 = -1;
						}
						break;
				}
			}

			// View-specific input. Angles in this code use 4096 units per turn, as the wraps by
			// 4096 show.
			switch (g.I)
			{
				case 0:
					if (g.c_7 (g.t))
					{
						g.L_3 = false;

						if (g.au_2 < 2)
						{
							if (g.p_3 (6))
							{
								g.bn = 0;
								g.bo = 0;

								i.a (false);
								g.H_3 = true;

								g.b_4 (-1);
								g.e ();
								g.k_2 = 5;
							}
							else if (g.R == 0)
							{
								if (g.p_3 (16))
								{
									g.P_3 = true;
									g.Q_3 = true;
									g.r ();

									g.aR_2 |= 2;
									g.F_2 = true;

									g.bE = 12;
									g.b_4 (-1);
								}

								if (g.p_3 (17))
								{
									g.P_3 = true;
									g.Q_3 = true;
									g.q ();

									g.aR_2 |= 2;
									g.F_2 = true;

									g.bE = 12;
									g.b_4 (-1);
								}

								// Held left or right sets turn speed bn to ±40 and pushes bz
								// toward ±3. For example, bz = 0 becomes -40 and is clamped to -3.
								if (g.p && g.au_2 == 0)
								{
									g.P_3 = true;
									g.Q_3 = true;

									g.bn = 40;

									g.bz -= 40;
									// At the limit by = ±120, turning further stops, and the break
									// leaves the g.I switch, skipping the bo handling and bE
									// below.
									if (g.by <= -120)
									{
										if (g.bz < 0)
										{
											g.bn = 0;
											g.bz = 0;
											break;
										}
									}
									else if (g.bz < -3)
									{
										g.bz = -3;
									}

									g.bE = 12;

									g.P_3 = true;
									g.Q_3 = true;
								}
								else if (g.q && g.au_2 == 0)
								{
									g.P_3 = true;
									g.Q_3 = true;

									g.bn = -40;

									g.bz += 40;
									if (g.by >= 120)
									{
										if (g.bz > 0)
										{
											g.bn = 0;
											g.bz = 0;
											break;
										}
									}
									else if (g.bz > 3)
									{
										g.bz = 3;
									}

									g.bE = 12;
								}
								else
								{
									g.bn = 0;
									g.bz = 0;
								}

								// Held n_2 or o steps bo by one per frame, capped to the range
								// -10..10. bo is reset to 0 when neither is held.
								if (g.n_2)
								{
									g.Q_3 = true;
									g.P_3 = true;

									if (++g.bo > 10)
									{
										g.bo = 10;
									}

									g.bE = 12;
								}
								else if (g.o)
								{
									g.Q_3 = true;
									g.P_3 = true;

									if (--g.bo < -10)
									{
										g.bo = -10;
									}

									g.bE = 12;
								}
								else
								{
									g.bo = 0;
								}
							}
						}
					}
					break;
				case 1:
					// Key 15 moves the aim point and g.f_4 back to g.Y_2, then recomputes the aim
					// angle g.bl.
					if (g.c_3 && g.p_3 (15))
					{
						g.a (g.f_4, g.Y_2 [0], g.Y_2 [1], 0);
						g.a (g.e_4, g.f_4);

						a.c ();

						g.bl = g.e (g.Y_2 [0] - g.f_4 [0], g.Y_2 [1] - g.f_4 [1]);

						g.bn = 0;
						g.bo = 0;

						g.F_2 = false;
					}

					if (g.p_3 (6))
					{
						g.b (true);

						g.b_4 (-1);
						g.e ();
						g.k_2 = 5;
					}
					else if (!g.H_3)
					{
						if (g.p_3 (16))
						{
							g.r ();
							g.c_10 (g.Y_2);
							g.F_2 = true;

							g.b_4 (-1);
						}
						else if (g.p_3 (17))
						{
							g.q ();
							g.c_10 (g.Y_2);
							g.F_2 = true;

							g.b_4 (-1);
						}
						else if (g.k_3)
						{
							// mA is 208 or 375 depending on g.b_7(e_4). With 375, the scale below
							// maps the limit exactly onto by = ±120.
							int mA = ( (g.b_7 (g.e_4) ? 832 : 1500) * 120 / 480);

							int sA = g.bm - g.bl;
							if (sA < -mA)
							{
								// Differences that have wrapped past half a turn are unwrapped.
								// For example, sA = -4000 becomes 96, and 96 * 480 / 1500 gives by
								// = 30.
								sA = (sA + 4096) % 4096;
							}
							else if (sA > mA)
							{
								sA = (sA - 4096) % 4096;
							}

							g.by = sA * 480 / 1500;

							startShot (false);
						}
						else
						{
							if (g.p)
							{
								// Turn speed ramps by 2 per frame up to ±16, and drops to 0 first
								// when the direction reverses.
								if (g.bn < 0) g.bn = 0;
								if ( (g.bn += 2) > 16) g.bn = 16;

								int mA = ( (g.b_7 (g.e_4) ? 832 : 1500) * 120 / 480);
								int sA = g.bm - g.bl;
								if (sA < -mA)
								{
									sA = (sA + 4096) % 4096;
								}
								else if (sA > mA)
								{
									sA = (sA - 4096) % 4096;
								}

								g.by = sA * 480 / 1500;
								if (g.by <= -120) g.bn = 0;
							}
							else if (g.q)
							{
								if (g.bn > 0) g.bn = 0;
								if ( (g.bn -= 2) < -16) g.bn = -16;

								int mA = ( (g.b_7 (g.e_4) ? 832 : 1500) * 120 / 480);
								int sA = g.bm - g.bl;
								if (sA < -mA)
								{
									sA = (sA + 4096) % 4096;
								}
								else if (sA > mA)
								{
									sA = (sA - 4096) % 4096;
								}

								g.by = sA * 480 / 1500;
								if (g.by >= 120) g.bn = 0;
							}
							else
							{
								g.bn = 0;
							}

							if (g.n_2)
							{
								if (++g.bo > 10) g.bo = 10;
							}
							else if (g.o)
							{
								if (--g.bo < -10) g.bo = -10;
							}
							else
							{
								g.bo = 0;
							}
						}
					}
					break;
				case 2:
					if (g.c_7 (g.t))
					{
						i.h ();
					}
					break;
			}
			break;
		case 2:
			g.i ();
			// Sets L to 4 for a k_3 press while the accuracy reading g.g_3() is within ±4, but
			// only on even values of g.dr and when the animation's b() is within 5 of its frame
			// count.
			if (g.a_10 [0].b () > g.a_10 [0].a_2.a (g.a_10 [0].a ()) - 5)
			{
				if (g.dr % 2 == 0)
				{
					if (g.c_7 (g.t) && !g.b_7 (g.e_4))
					{
						if (g.k_3 && g.g_3 () >= -4 && g.g_3 () <= 4)
						{
							g.L = 4;
						}
					}
				}
			}
			// Picks the g.b_4 code by club: type 1 gives 9, but only when g.g_3() is within ±4.
			// Club indices 0..2 give 7, 7..8 give 8, and all others give 10.
			if (g.c_5 () || g.b_5 ())
			{
				if (g.B (g.u) == 1)
				{
					if (!(g.g_3 () < -4 || g.g_3 () > 4))
						g.b_4 (9);
				}
				else if (g.u >= 0 && g.u <= 2)
				{
					g.b_4 (7);
				}
				else if (g.u >= 7 && g.u <= 8)
				{
					g.b_4 (8);
				}
				else
				{
					g.b_4 (10);
				}
				g.f_2 (18);
				if (g.I == 2)
				{
					g.S_3 = true;
				}
			}
			break;
		case 5:

			if (g.t_2) i.j ();
			updateBall ();
			break;
		case 6:
			i.h ();
			break;
		// Counts g.v down and, once it goes negative, runs g.b_8 on the ball and moves to screen
		// 19.
		case 9:
			if ( (--g.v) < 0)
			{
				g.v = 0;

				g.b_8 (g.f_4);
				g.f_2 (19);
			}
			break;
		// g.m_2 or X_3 cuts the countdown short, so screen 41 follows in the same frame.
		case 11:
			g.v--;
			if (g.m_2 || g.X_3) g.v = -1;
			if (g.v < 0)
			{
				g.v = -1;
				g.f_2 (41);
				g.X_3 = false;
			}
			break;
		// Waits for the loader to reach stage 4. It then increments g.a_14 and g.aG_2, which is
		// the counter pushState saves.
		case 13:
			if (g.bO == 4)
			{
				g.a_14++;
				g.aG_2++;

				if (g.b_7 (g.e_4))
					g.a_16 (7, -1);
				else
					playHitSound ();

				g.f_2 (19);
			}
			break;
		case 14:
			g.x ();
			break;
		// Work is split by g.i_2. Stage 0 clears the top nibble of both q_3 entries, which paint
		// and updateBall set, and stage 2 ends with i.a(13, true). An exception at any stage also
		// calls i.a(13, true).
		case 16:
			try
			{
				if (g.i_2 == 0)
				{
					for (int i = 0; i < 2; i++)
					{
						g.q_3 [i] &= 0x0FFFFFFF;
					}

					g.g ();
				}
				if (g.i_2 == 1)
				{
					Runtime.getRuntime ().gc ();
				}
				if (g.i_2 == 2)
				{
					g.h ();
					i.a (13, true);
				}
			}
			catch (Exception e)
			{
				i.a (13, true);
			}
			break;
		case 18:
			if (g.t_2) i.j ();

			if (g.b_5 ())
			{
				// An accuracy reading outside ±4 produces the message 143 and screen 13, and skips
				// the rest of this case.
				if (!(g.g_3 () >= -4 && g.g_3 () <= 4))
				{
					i.a (false);
					g.k_6 (5);

					n.a (g.k_5, 0);
					g.a (g.a_8 (143), 120, 160, 3, 7, 102, 20);

					playHitSound ();
					g.c_10 (g.f_4);
					g.f_2 (13);

					g.ah = -1;
					g.a (20, g.aJ_2 - 2, true);

					g.b_4 (-1);
					g.bw = 2;
					break;
				}
				else if (g.c (g.e_4) != 2)
				{
					if (g.L >= 3)
					{
						g.bw = 1;
					}
					else
					{
						g.bw = 0;
					}
				}
			}

			if (!g.c_5 ())
			{
				g.i ();
				if (g.g_3 () < -4 || g.g_3 () > 4)
				{
					break;
				}
			}

			if (g.c_5 ())
			{
				g.c_11 = null;

				if (g.g_3 () < -4 || g.g_3 () > 4)
				{
					if (g.b_7 (g.e_4)) g.aA = (g.g_3 () > 0 ? 1 : -1) << 2;
					g.az = 0;
				}

				if (g.g_4 (g.u)) g.t_2 = false;
				if (g.c_7 (g.t))
				{
					// Shot power is g.E of the locked power scaled by g.C(u) percent. L = 4 adds
					// 5.
					int power = g.E (g.az * g.C (g.u) / 100);
					if (g.L == 4)
					{
						power += 5;
					}

					// Spin comes from the accuracy reading. For example, g_3 = 3 gives 24 * -3 /
					// 10 = -7, and g.l_5 then scales it.
					int spin = 24 * -g.g_3 () / 10;
					if (g.b_7 (g.e_4) && g.B (g.u) == 1)
					{
						if (g.l_5 == 0)
						{
							spin >>= 2;
						}
						else if (g.l_5 == 2)
						{
							spin = spin * 3 / 2;
						}

						int gap = g.ay - g.az;
						if (g.O (gap) > 3276800 && g.l_5 != 0 && g.l_5 == 2)
						{
						}

						// g.az is clamped to the range 1.0..100.0 before the power is recomputed.
						g.az = g.ay - gap;
						if (g.az < 0x10000)
						{
							g.az = 0x10000;
						}
						else if (g.az > 0x640000)
						{
							g.az = 0x640000;
						}

						power = g.E (g.az * g.C (g.u) / 100);
						g.C_2 = false;
					}
					else if (g.l_5 == 1)
					{
						spin *= 3;
					}
					else if (g.l_5 == 2)
					{
						spin *= 5;
					}

					int curve = spin - spin * g.y (g.t) / 9;
					// (x << 11) / 180 turns degrees into angle units, since 2048 units are half a
					// turn. For example, curve = -7 gives -2 after the shift by 2, then -4096 /
					// 180 = -22.
					int aimShift = (curve >> 2 << 11) / 180;
					g.ah = g.a (g.B (g.u), g.u, power, g.f_4, g.bl - aimShift, true, g.t_2, false, true, true, false, 6553);

					int extra;
					// When the first trial returns 3 and the power passed 15.0, the excess alone
					// is tried, then the excess over 25.0. If both trials also return 3, g.b_10
					// becomes 2. If only the first returns 3, g.b_10 becomes 1 when it was 0 and
					// the power gets 40 more. The last call always reruns with the chosen power.
					if (g.b_7 (g.e_4) && g.ah == 3 && (extra = g.az - 983040) > 0)
					{
						int extraPower = g.E (extra * g.C (g.u) / 100);
						if ((g.ah = g.a (g.B (g.u), g.u, extraPower, g.f_4, g.bl - aimShift, true, g.t_2, false, true, false, false, 6553)) == 3)
						{
							int extra2;
							if ((extra2 = g.az - 1638400) > 0)
							{
								int extraPower2 = g.E (extra2 * g.C (g.u) / 100);
								if ((g.ah = g.a (g.B (g.u), g.u, extraPower2, g.f_4, g.bl - aimShift, true, g.t_2, false, true, false, false, 6553)) == 3)
								{
									g.b_10 = 2;
								}
							}

							power = g.E (g.az * g.C (g.u) / 100) + 40;
							if (g.b_10 == 0)
							{
								g.b_10 = 1;
							}
						}
						g.ah = g.a (g.B (g.u), g.u, power, g.f_4, g.bl - aimShift, true, g.t_2, false, true, true, false, 6553);
					}
				}
				g.E = 0;
				g.F = 0;
				g.C_2 = false;

				// V_2 lies 2000 units beyond the hole along its direction from the ball. W_2 lies
				// 20 units before the hole and 20 units higher. Both offsets scale the g.r and g.q
				// results by 1/4096.
				int d = g.e (g.h_4 [0] - g.e_4 [0], g.h_4 [1] - g.e_4 [1]);
				int q = g.q (d);

				int r = g.r (d);
				int l = g.l (g.f_4 [0], g.f_4 [1]);
				g.V_2 [0] = g.h_4 [0] + (int) ( (131072000L * r) >> 12);
				g.V_2 [1] = g.h_4 [1] - (int) ( (131072000L * q) >> 12);
				g.V_2 [2] = l;
				g.W_2 [0] = g.h_4 [0] - (int) ( (1310720L * r) >> 12);
				g.W_2 [1] = g.h_4 [1] + (int) ( (1310720L * q) >> 12);
				g.W_2 [2] = l + 20 * 65536;
				g.c (g.X_2, g.W_2, g.V_2);
				g.f_2 (5);

				// Outside view 2, and when g.b_7(f_4) is false, shows the message 138 + L. L = 4
				// with g.w_2 and a nonzero g.m_5 shows 421 instead, and sets g_6[25] only the
				// first time.
				if (g.I != 2 && !g.b_7 (g.f_4))
				{
					playHitSound ();
					i.a (true);
					g.c_10 (g.f_4);
					n.a (g.l_3, 0);

					if (g.L == 4 && g.w_2 && g.m_5 != 0)
					{
						g.a (g.a_8 (421), 120, 160, 3, 7, 102, 20);

						if (g.g_6 [25] == 0)
						{
							g.g_6 [25] = 1;
							g.y_4 = true;
						}
						g.w_2 = false;
						f.a (true);
						break;
					}

					g.a (g.a_8 (138 + g.L), 120, 160, 3, 7, 102, 20);
					break;
				}

				g.a_16 (9, 1);
			}
			break;
		case 30:
			if (g.u_2) g.u_2 = false;
			g.p ();
			break;
		case 41:
			g.j ();
			break;
		case 48:
			g.z ();
			break;
		case 52:
			g.k ();
			break;
		case 56:
			// Shows message 186 and 187 only while g.cg is 0, and keeps calling g.i() until
			// g.c_5() holds or the view is 1.
			if (g.c_5 () || g.I == 1)
			{
				if (g.cg == 0)
				{
					g.C ();
					g.a (g.a_8 (186) + "\n\n", g.a_8 (187), 0, 65661, 3, false, 0);
					g.c_9 (Integer.MAX_VALUE, 5);
				}
			}
			else
			{
				g.i ();
			}
			break;
	}

	switch (g.I)
	{
		case 0:
			n.a ();
			break;
		case 1:
			if (g.F_2)
			{
				// A pending F_2 resets the distance bp from the current aim point.
				g.bp = g.b_10 (g.f_4, g.Y_2);
				g.bo = 0;
			}

			if (g.h_3 (512))
			{
				g.bn = 0;
			}

			i.g ();
			// Each step of bo adds one whole unit. bp is then clamped between 1.0 and g.G(g.f_3())
			// in whole units.
			g.bp += g.bo << 16;
			if (g.bp < 0x10000)
			{
				g.bp = 0x10000;
			}

			int lim = g.G (g.f_3 ()) << 16;
			if (g.bp > lim)
			{
				g.bp = lim;
			}

			g.I_3 = (g.bn != 0 || g.bo != 0);
			if (g.I_3)
			{
				a.b (g.bp >> 16);
				a.e ();
			}

			if (g.I_3 || g.F_2)
			{
				int oA = g.bl;
				int oX = g.Y_2 [0];
				int oY = g.Y_2 [1];

				// Places the aim point at distance bp plus just under half a unit along angle bl
				// from the ball. The >> 11 reflects 16.16 distances multiplied by components
				// scaled by 4096.
				int pP = g.bp + 0x7FFF;
				long x = (long) g.r (oA) * pP >> 11;
				long y = (long) g.q (oA) * pP >> 11;
				g.Y_2 [0] = g.f_4 [0] + (int) x;
				g.Y_2 [1] = g.f_4 [1] - (int) y;

				// When g.e_5() holds and the aim has turned past ±120 screen units, the previous
				// aim point, angle and distance are restored.
				if (g.e_5 ())
				{
					int mA = ( (g.b_7 (g.e_4) ? 832 : 1500) * 120 / 480);

					int sA = g.bm - g.bl;
					if (sA < -mA)
					{
						sA = (sA + 4096) % 4096;
					}
					else if (sA > mA)
					{
						sA = (sA - 4096) % 4096;
					}

					sA = sA * 480 / 1500;
					if (sA >= 120 || sA <= -120)
					{
						g.Y_2 [0] = oX;
						g.Y_2 [1] = oY;
						g.bl = oA;
						g.bp = g.b_10 (g.e_4, g.Y_2);
					}
				}
				g.aR_2 |= 2;
			}
			g.F_2 = false;

			if (g.R == 0)
			{
				if (g.H_3)
				{
					// While H_3 is set, the camera g.Z_2 moves toward the aim point, offset by 87
					// and 116 whole units, in steps of 15 units. For example, lS = 50 and a (30,
					// 40) gap give a step of (9, 12) units.
					int sX = 87 * 65536 + g.Z_2 [0];
					int sY = 116 * 65536 + g.Z_2 [1];
					long a = g.Y_2 [0] - sX >> 16;
					long b = g.Y_2 [1] - sY >> 16;
					int lS = (int) g.b (a * a + b * b);
					if (lS > 15)
					{
						int nX = (g.Y_2 [0] - sX) * 15 / lS;
						int nY = (g.Y_2 [1] - sY) * 15 / lS;
						int dY = g.Y_2 [1] - g.Z_2 [1] - 116 * 65536;
						// Within one unit vertically, the vertical step snaps to the exact
						// remainder.
						if (dY < 65536 && dY > -65536)
						{
							nY = dY;
						}

						g.Z_2 [0] += nX;
						g.Z_2 [1] += nY;

						boolean xLL = false, xLY = false;
						if (g.Z_2 [0] < 0)
						{
							g.Z_2 [0] = 0;
							xLL = true;
						}
						// The camera is clamped to the map: N and O are counted in 16-unit tiles,
						// minus the view size.
						lim = ( (16 * g.N) - 174) << 16;
						if (g.Z_2 [0] > lim)
						{
							g.Z_2 [0] = lim;
							xLL = true;
						}

						if (g.Z_2 [1] < 0)
						{
							g.Z_2 [1] = 0;
							xLY = true;
						}
						lim = ( (16 * g.O) - 232) << 16;
						if (g.Z_2 [1] > lim)
						{
							g.Z_2 [1] = lim;
							xLY = true;
						}
						// Following stops once the camera is pinned on both axes, or pinned on one
						// axis with no movement on the other, or within 15 units of the target.
						if ( ( (xLL && xLY) || (xLL && nY == 0) || (xLY && nX == 0) ))
						{
							g.H_3 = false;
						}
					}
					else
					{
						g.H_3 = false;
					}
				}
				else
				{
					g.c_10 (g.Y_2);
				}
			}

			g.bj++;
			break;
		case 2:
			g.bj++;

			g.L_3 = false;
			if (g.h_3 (512))
			{
				g.bn = 0;
			}

			if (g.F_2)
			{
				g.bl = g.e (g.Y_2 [0] - g.f_4 [0], g.Y_2 [1] - g.f_4 [1]);
				g.bn = 0;

				g.bp = g.b_10 (g.f_4, g.Y_2);
				g.bo = 0;
			}

			i.g ();
			// Unlike view 1, bo is added here without the shift by 16, so it moves bp in 1/65536
			// steps.
			g.bp += g.bo;
			if (g.bp < 0x10000)
			{
				g.bp = 0x10000;
			}

			lim = g.G (g.f_3 ()) << 16;
			if (g.bp > lim)
			{
				g.bp = lim;
			}

			boolean mt = (g.bn != 0 || g.bo != 0);
			if (g.bo != 0)
			{
				a.b (g.bp >> 16);
			}

			if (mt)
			{
				long x = (long) g.r (g.bl) * g.bp >> 11;
				long y = (long) g.q (g.bl) * g.bp >> 11;
				g.Y_2 [0] = g.f_4 [0] + (int) x;
				g.Y_2 [1] = g.f_4 [1] - (int) y;
				g.e_5 ();
			}
			g.F_2 = false;
			break;
	}
}


/**
 * Draws one frame for the current view, then the shared layers and, while g.d_3 is set, the
 * score-choice list.
 */
static void paint (Graphics c)
{
	if (g.R == 16)
	{
		m.b (c);

		String tt = g.a_8 (70) + "...";

		g.j_5.e_2 (0);
		g.j_5.a (c, tt, 120, 301, 33);
		return;
	}
	switch (g.I)
	{
		case 0:
			// Failures in l.a() are caught and ignored here, so drawing goes on.
			if (!g.J_3)
			{
				try
				{
					l.a ();
				}
				catch (Exception e)
				{
				}
			}

			// K_3 makes the g.b_15 call happen once. Other code clears K_3 to repeat it.
			if (!g.K_3)
			{
				g.c (g.b_15, 0, 0, 240, 320);
				g.K_3 = true;
			}

			g.c (c, 0, 0, 240, 320);

			if (g.Q_3)
			{
				if (g.R_3)
				{
					g.c (c, 0, 45, 240, 141);
				}
				else
				{
					g.c (c, 0, 0, 240, 186);
				}
				n.a (c);
			}
			g.c (c, 0, 0, 240, 320);

			if (g.P_3 || g.R == 2 || g.R == 18)
			{
				l.b ();
			}

			if (g.Q_3 || g.P_3 || g.R == 2 || g.R == 18)
			{
				g.b (c, 0);
			}

			// Marker position: g.aY_2 is used when on screen, and otherwise it is derived from the
			// hole's angle relative to the aim.
			if (g.Q_3 && g.c_7 (g.t) && g.au_2 != 11)
			{
				int markerX;
				if (g.aY_2 >= 0 && g.aY_2 < 240)
				{
					markerX = g.aY_2;
				}
				else
				{
					// angle of the hole relative to the aim direction
					long cos = g.r (g.bl);
					long sin = g.q (g.bl);
					long dx = g.h_4 [0] - g.e_4 [0];
					long dy = -(g.h_4 [1] - g.e_4 [1]);
					// The hole vector is rotated into aim space, and the angle is wrapped to the
					// range -2048..2048.
					int rel = g.e ((int) (dx * cos + dy * sin >> 12), -(int) (dy * cos - dx * sin >> 12)) & 0xFFF;
					if (rel > 2048)
					{
						rel -= 4096;
					}
					if (rel < -2048)
					{
						rel += 4096;
					}
					// 480 / 2 / 750 makes 750 units span 240 pixels. For example, rel = 100 gives
					// 88, and rel = 375 gives 0, which is clamped to 48.
					markerX = 120 - rel * 480 / 2 / 750;
				}
				if (markerX > 192)
				{
					markerX = 192;
				}
				else if (markerX < 48)
				{
					markerX = 48;
				}
				g.bG = markerX;

				g.a_7 [8].a (c, 37, g.bG, 78, 0, 0, 0);
				g.k_5.e_2 (0);
				g.k_5.a (c, g.e_7 (g.c_11 (g.e_4, g.h_4)), g.bG, 55, 17);
			}

			if (g.au_2 == 0 && g.R == 0 && g.J_3 && g.bE > 0)
			{
				l.a (c);
			}

			if (g.R == 0 || g.R == 19 && g.ah != 3 || g.R == 13 || g.R == 2)
			{
				drawSprite (c, 40, 120, 288);
				drawSprite (c, 24, 120, 286);
			}

			g.b_4 [0] &= ~1;

			g.b (0, c, 120, 286);
			if (g.Q_3 || g.P_3 || g.R == 2 || g.R == 18)
			{
				if (g.c_7 (g.t) && g.au_2 != 11)
				{
					if (g.Q_3)
					{
						g.s ();
					}

					g.b (c, g.aO_2, 155);
				}
			}

			g.c (c, 0, 0, 240, 320);
			renderOverlay (c);

			if (g.Q_3)
			{
				// Rounds g.at_2 degrees to one of eight 45-degree sectors. For example, 30 gives
				// 1, and 350 gives (3500 + 225) / 450 = 8, which masks to 0.
				int seg = ( (g.at_2 * 10 + 225) / 450) & 7;

				if (g.c_7 (g.t) && g.R == 0)
				{
					g.c (c, 165, 0, 75, 45);
					c.setColor (g.D_2 [g.n_4]);
					c.fillRect (165, 0, 75, 45);
					g.c (c, 0, 0, 240, 320);

					int wY = 44 - (g.j_5.d () + g.j_5.c ());

					if (g.ar_2 == 0)
					{
						String tt = g.a_8 (163);
						g.k_5.e_2 (0);
						g.k_5.a (c, tt, 177, 44 - g.k_5.d (), 0);
					}
					else
					{
						// The sprite frame is only reset when the sector changes.
						if (g.a_16.a () != g.C_3 [seg])
						{
							g.a_16.a (g.C_3 [seg]);
						}

						wY -= 14;

						g.a_16.b (202, wY);
						g.a_16.a_3 ();

						String tt = g.ar_2 + " " + g.a_8 (162);
						g.k_5.e_2 (0);
						g.k_5.a (c, tt, 177, 44 - g.k_5.d (), 0);
					}
				}
			}

			if (g.R == 0 || g.R == 2)
			{
				a.a (c);
			}

			if (g.au_2 == 0)
			{
				g.a (c);
			}

			if (!g.R_3)
			{
				g.c (c, 0, 0, 165, 45);
				i.c (c);
				g.R_3 = true;
			}

			if (g.au_2 == 0 && g.c_7 (g.t))
			{
				l.a (c, 155 + g.aL_2 / 2 + 29);
			}

			n.b (c);

			// Redraw flags are consumed here. Screen 52 instead keeps them and clears R_3, so the
			// header band is redrawn on the next frame.
			if (g.R != 52)
			{
				g.Q_3 = false;
				g.P_3 = false;
			}
			if (g.R == 52)
			{
				g.R_3 = false;
			}
			break;

		case 1:
			renderWorld (c);
			break;
		case 2:
			i.b (c);
			break;
	}

	if (g.R != 48)
	{
		g.c (c);
		g.d (c);
	}

	if (g.R == 56)
	{
		if (g.cg == 2 && (g.c_2 () % 20 < 10) )
		{
			String tt = g.a_8 (169);
			g.j_5.e_2 (0);
			g.j_5.a (c, tt, 120, 125 + g.cf - 5, 33);
		}
	}

	n.c (c);

	// Lists seven score names and maps keys 7, 1, 9, 3, 5, 4 and 13 to choose = -3..3. choose = -4
	// means no key was pressed.
	if (g.d_3)
	{
		c.setColor (0x00FFFFFF);
		c.drawString ("1 - Hole In One", 10, 60, 0);
		c.drawString ("2 - Eagle", 10, 75, 0);
		c.drawString ("3 - Birdie", 10, 90, 0);
		c.drawString ("4 - Par", 10, 105, 0);
		c.drawString ("5 - Bogey", 10, 120, 0);
		c.drawString ("6 - Double bogey", 10, 135, 0);
		c.drawString ("7 - Thiple bogey", 10, 150, 0);

		int choose = -4;
		if (g.p_3 (7))
		{
			choose = -3;
		}
		else if (g.p_3 (1))
		{
			choose = -2;
		}
		else if (g.p_3 (9))
		{
			choose = -1;
		}
		else if (g.p_3 (3))
		{
			choose = 0;
		}
		else if (g.p_3 (5))
		{
			choose = 1;
		}
		else if (g.p_3 (4))
		{
			choose = 2;
		}
		else if (g.p_3 (13))
		{
			choose = 3;
		}

		// A choice marks both q_3 entries with the top nibble, stores choose for entry 0 and 1 for
		// entry 1, and clears d_3 so update resumes. choose = -3 also sets g.a_14 to 1.
		if (choose > -4)
		{
			g.aJ_2 = 4;
			g.ae = 0;
			for (int i = 0; i < 2; i++)
			{
				g.q_3 [i] |= 0xF0000000;
				if (i == 0)
				{
					g.r_5 [i] = (byte) choose;
					if (choose == -3)
					{
						g.a_14 = 1;
					}
				}
				else
				{
					g.r_5 [i] = 1;
				}
			}
			g.K_3 = false;
			g.d_3 = false;
		}
	}
}


/**
 * Picks a sound by club index g.u: 0..2, 3..6, 7..8 and above. For 7..8 the sound depends on
 * g.c(g.e_4), and g.u_2 is set.
 */
static void playSwing (int power)
{
	if (g.u <= 2)
	{
		g.a_16 (0, 1);
	}
	else if (g.u <= 6)
	{
		g.a_16 (3, 1);
	}
	else if (g.u <= 8)
	{
		int t = g.c (g.e_4);
		if (t == 1)
		{
			g.a_16 (5, 1);
		}
		else
		{
			g.a_16 (6, 1);
		}
		if (!g.u_2)
		{
			g.u_2 = true;
		}
	}
	else
	{
		g.a_16 (8, 1);
	}
}


/**
 * Does nothing when the club is unchanged. Otherwise it stores the club and its group g.v(c),
 * plays the group's sound unless in view 2 with a_10[0].a_2() false, and then calls g.m().
 */
static void setClub (int c)
{
	if (c != g.u)
	{
		g.u = c;
		g.K = g.v (c);

		if (g.I != 2 || g.a_10 [0].a_2 ())
		{
			playHitSound ();
		}

		g.m ();
	}
}


/**
 * Maps group K to a sound: 4 gives 7, 3 and 2 share 4, 1 gives 2, and any other value gives 1.
 */
static void playHitSound ()
{
	if (g.K == 4)
	{
		g.a_16 (7, -1);
	}
	else if (g.K == 3)
	{
		g.a_16 (4, -1);
	}
	else if (g.K == 2)
	{
		g.a_16 (4, -1);
	}
	else if (g.K == 1)
	{
		g.a_16 (2, -1);
	}
	else
	{
		g.a_16 (1, -1);
	}
}


/**
 * Advances the ball one frame along the precomputed path g.h_6. The frame step used is the one
 * chosen on the previous call.
 */
public static void updateBall ()
{
	if (g.E_2)
		return;

	g.af += g.ag;

	// Fires on the frame that reaches or first passes g.Z. For example, Z = 10 and a step of 3
	// taking af from 9 to 12 gives 2, which is below 3; the next frame gives 5, so it does not
	// fire again.
	if ( (g.af - g.Z) < g.ag && (g.af - g.Z) >= 0)
	{
		g.b_4 (3);
	}

	if (g.ao_2 == g.af)
	{
		g.a (5 + g.a_23 [g.n_4], 120, 160);
	}
	if (g.ap_2 == g.af)
	{
		g.a (8, 120, 160);
	}
	if (g.ak == g.af)
	{
		if (g.aq_2 != -2)
		{
			g.c_3 (g.aq_2);
		}
	}

	// The step is 1 until af passes g.aj, then 3. In view 2 it is always 2.
	g.ag = 1;
	if (g.af > (g.aj))
	{
		g.ag = 3;
	}
	if (g.I==2)
	{
		g.ag = 2;
	}

	if (g.af < g.ae)
	{
		// Looks for the first event in g.ar_3 pairs (frame, type) whose frame is within the last
		// step. Type 3 clears F and E, and the scan stops at the first match of any type.
		for (int i = 0; i < g.ce; i++)
		{
			int k = g.ar_3 [i << 1];
			if (k < g.af - g.ag || k >= g.af + 1)
			{
				continue;
			}
			if (g.ar_3 [ (i << 1) + 1] == 3)
			{
				g.F = 0;
				g.E = 0;
			}
			break;
		}

		g.a (g.f_4, g.h_6 [g.af]);
		return;
	}

	// After the path ends with result 0 and t_2 still set, F and E are adjusted by g.c(g.z_5): 0
	// halves them and 3 clears them. A new path is then computed with zero power from the current
	// position, and this happens once.
	if (g.t_2 && g.ah == 0)
	{
		switch (g.c (g.z_5))
		{
			case 0:
				g.F >>= 1;
				g.E >>= 1;
				break;
			case 3:
				g.F = 0;
				g.E = 0;
				break;
		}

		g.b (g.x_4, g.F);
		g.b (g.A_5, g.F);
		g.a (g.l_6, g.x_4);
		g.a_10 (g.l_6);
		g.a (g.l_6, ( (g.E) << 16));
		g.b (g.x_4, g.l_6);

		g.ah = g.a (g.B (g.u), g.u, 0, g.f_4, g.Y_2, true, false, false, true, true, true, 6553);

		g.t_2 = false;
		return;
	}

	// Once g.g_5() reports the path finished, the outcome g.ah chooses the follow-up screen and
	// the g.v countdown.
	if (g.g_5 ())
	{
		switch (g.ah)
		{
			case 0:
				g.v = 60;
				g.f_2 (11);

				g.a (g.f_4, g.h_6 [g.ae - 1]);

				int cItem = g.b (g.f_4);
				int cRI = g.w (cItem);

				if (g.b_7 (g.e_4) && cItem == 2)
				{
					g.X_3 = true;
				}
				else
				{
					g.a (null, null, cItem, 160 - g.a_7 [18].f (0) * 3 / 4, 0, true, 30);
					g.a (cItem, 120, 160);
				}

				// Items whose g.w is 0, 3 or 6 end the stroke at once through c_3(-1) and bw = 2.
				if (cRI == 3 || cRI == 6 || cRI == 0)
				{
					g.c_3 ( -1);
					g.bw = 2;
					return;
				}
				break;

			// Outcomes 1 and 2 show messages 150 or 149, followed by 151. They put the ball back
			// at the path's first point and end the stroke.
			case 1:
				g.v = 52;
				int half = g.a_7 [18].f (0);

				g.a (4, 120, 160);

				g.f_2 (9);

				String wUtd = g.a_8 (150) + "\n" + g.a_8 (151);
				n.a (g.l_3, 0);
				n.b (g.k_5, 0);
				g.a (wUtd, 120, 160 - half, 3, 7, 105, 20);

				g.a (g.f_4, g.h_6 [0]);

				g.c_3 ( -1);
				g.bw = 2;
				return;

			case 2:
				int offset = 0;
				if (g.w (g.b (g.f_4)) == 4)
				{
					g.a (4, 120, 160);
					offset = g.a_7 [18].f (0);
				}

				g.v = 26;
				g.f_2 (9);

				wUtd = g.a_8 (149) + "\n" + g.a_8 (151);
				n.a (g.l_3, 1);
				n.b (g.k_5, 0);
				g.a (wUtd, 120, 160 - offset, 3, 7, 105, 20);

				g.a (g.f_4, g.h_6 [0]);

				g.c_3 ( -1);
				g.bw = 2;
				return;

			// Stores a_14 minus g.a_12(g.o_2) for player t, unless g.a(t) holds or g.a_2(t) is 4.
			// It marks the player's top nibble, and v = -1 lets screen 11 end in one frame.
			case 3:
				int rheP =(g.a_14 - g.a_12 (g.o_2));

				if (!g.a (g.t) && g.a_2 (g.t) != 4)
				{
					g.r_5 [g.t] = (byte) rheP;
				}
				g.q_3 [g.t] |= 0xF0000000;

				g.v = -1;
				g.f_2 (11);

				g.a (g.f_4, g.h_6 [g.ae - 1]);
				break;
		}
		return;
	}
}


/**
 * Keeps a 12 by 16 window of 16-unit tiles around the camera g.Z_2. It redraws only newly exposed
 * strips where it can, then draws the ball and its path, labels and indicators.
 */
private static void renderWorld (Graphics c)
{
	if (g.R == 48)
		g.c_10 (g.E_3);

	int iP = g.b (g.Z_2 [0]);
	int iY = g.b (g.Z_2 [1]);
	int tX = g.h (iP);
	int tY = g.i (iY);

	// Bit 0 of aR_2 records whether the hole's screen point lies inside 240 by 320.
	g.aY_2 = 0 - g.l (g.Z_2 [0] - g.h_4 [0]);
	g.ba_2 = 0 - g.m (g.Z_2 [1] - g.h_4 [1]);

	g.aR_2 &= ~1;
	if (g.aY_2 >= 0 && g.ba_2 >= 0 && g.aY_2 < 240 && g.ba_2 < 320)
	{
		g.aR_2 |= 1;
	}

	int mA = g.l (g.Y_2 [0]) - tX;
	int mB = g.m (g.Y_2 [1]) - tY;
	int bL = g.b (g.Y_2);

	int tmp1 = iY;
	int tmp0 = iP;

	int tmp2 = g.N;
	int tmp3 = g.O;
	boolean doFull = g.S_3;

	// scroll the tile window horizontally, redrawing only the newly exposed columns
	if (!doFull)
	{
		// Moving left by any amount scrolls ceil(-dX / 16) columns: dX = -1 gives 1, and dX = -20
		// gives 2. Moving right only scrolls past 18 units: dX = 19 gives 1, and dX = 50 gives 3.
		// A shift of 12 or more forces a full redraw.
		int dX = tmp0 - (g.bJ << 4);

		if (dX < 0)
		{
			int sY = 15 - dX;
			sY>>=4;
			if (sY >= 12)
			{
				doFull = true;
			}
			else
			{
				// bL is the window's wrap offset in the column ring of 12, and bM is the same for
				// the row ring of 16.
				g.bJ -= sY;
				g.bL -= sY;
				if (g.bL < 0)
				{
					g.bL += 12;
				}
				n.a (g.bJ, g.bK, sY, 16);
			}
		}
		else if (dX > 18)
		{
			int sY = dX - 1;
			sY>>=4;
			if (sY >= 12)
			{
				doFull = true;
			}
			else
			{
				// The shift is trimmed so the window never passes the right edge of a map that is
				// N tiles wide.
				if (g.bJ + 12 + sY > tmp2)
				{
					sY = tmp2 - 12 - g.bJ;
				}
				g.bJ += sY;
				g.bL += sY;
				if (g.bL >= 12)
				{
					g.bL -= 12;
				}
				n.a (g.bJ + 12 - sY, g.bK, sY, 16);
			}
		}
	}

	// same for the rows
	if (!doFull)
	{
		int dY = tmp1 - (g.bK << 4);

		if (dY < 0)
		{
			int sY = 15 - dY;
			sY>>=4;
			if (sY >= 16)
			{
				doFull = true;
			}
			else
			{
				g.bK -= sY;
				g.bM -= sY;
				if (g.bM < 0)
				{
					g.bM += 16;
				}
				n.a (g.bJ, g.bK, 12, sY);
			}
		}
		else if (dY > 24)
		{
			int sY = dY - 1;
			sY>>=4;
			if (sY >= 16)
			{
				doFull = true;
			}
			else
			{
				if (g.bK + 16 + sY > tmp3)
				{
					sY = tmp3 - 16 - g.bK;
				}
				g.bK += sY;
				g.bM += sY;
				if (g.bM >= 16)
				{
					g.bM -= 16;
				}
				n.a (g.bJ, g.bK + 16 - sY, 12, sY);
			}
		}
	}

	if (doFull)
	{
		g.bJ = tmp0 >> 4;
		g.bK = tmp1 >> 4;

		g.bL = 0;
		g.bM = 0;

		// Near the map's far edges the window is pinned, and the surplus moves into the ring
		// offsets. g.af_3 forces them back to 0.
		if (g.bJ > tmp2 - 12)
		{
			g.bL = g.bJ - (tmp2 - 12);
			g.bJ = tmp2 - 12;
		}
		if (g.bK > tmp3 - 16)
		{
			g.bM = g.bK - (tmp3 - 16);
			g.bK = tmp3 - 16;
		}

		if (g.af_3)
		{
			g.bL = 0;
			g.bM = 0;
		}

		// A negative bK means the top rows lie off the map, so only 16 + bK rows are drawn.
		if (g.bK < 0)
		{
			n.a (g.bJ, 0, 12, 16 + g.bK);
		}
		else
		{
			n.a (g.bJ, g.bK, 12, 16);
		}
	}
	g.S_3 = false;

	g.bH = tmp0;
	g.bI = tmp1;

	g.c_13 = c;

	int nTW = g.n (g.bL);
	int nTH = g.n (g.bM);
	// Each 16-unit tile is 22 pixels wide, so the ring buffer spans 264 by 352 pixels, 12 and 16
	// tiles across.
	int nX = nTW + (g.bH - (g.bJ << 4)) * 22 / 16;
	int nY = nTH + (g.bI - (g.bK << 4)) * 22 / 16;

	if (nX > 264)
	{
		nX -= 264;
	}
	if (nY > 352)
	{
		nY -= 352;
	}

	// Picks one, two or four pieces depending on whether the view crosses the buffer's wrap point
	// on each axis.
	int xp = nX >= nTW && nX > 24 ? 0 : 1;
	int yp = nY >= nTH && nY > 32 ? 0 : 1;

	if (xp != 0)
	{
		if (yp != 0)
		{
			n.a (0, 0, 240, 320, 0 - nX, 0 - nY);
		}
		else
		{
			int tt = 352 - nY;
			n.a (0, 0, 240, tt, 0 - nX, 0 - nY);
			n.a (0, 0 + tt, 240, 320 - tt, 0 - nX, 0 + tt);
		}
	}
	else
	{
		if (yp != 0)
		{
			// The view is split at tt = 264 - nX. For example, nX = 100 gives pieces 164 and 76
			// pixels wide.
			int tt = 264 - nX;
			n.a (0, 0, tt, 320, 0 - nX, 0 - nY);
			n.a (0 + tt, 0, 240 - tt, 320, 0 + tt, 0 - nY);
		}
		else
		{
			int tt = 264 - nX;
			int tt2 = 352 - nY;
			n.a (0, 0, tt, tt2, 0 - nX, 0 - nY);
			n.a (0 + tt, 0, 240 - tt, tt2, 0 + tt, 0 - nY);
			n.a (0, 0 + tt2, tt, 320 - tt2, 0 - nX, 0 + tt2);
			n.a (0 + tt, 0 + tt2, 240 - tt, 320 - tt2, 0 + tt, 0 + tt2);
		}
	}
	g.c_13 = null;

	g.c (c, 0, 0, 240, 320);
	g.a (false, 0);

	if (!(bL == 4|| g.b_6 (bL)))
	{
		if (g.R == 0 || g.R == 2)
			g.b (c);
	}
	else if (g.R == 0)
	{
		int px = 0 - g.l (g.Z_2 [0]);
		int py = 0 - g.m (g.Z_2 [1]);
		int npx = px + g.l (g.f_4 [0]);
		int npy = py + g.m (g.f_4 [1]);

		int dx = g.Y_2 [0] - g.f_4 [0];
		int dy = g.Y_2 [1] - g.f_4 [1];
		// The length comes from g.b of the squared distance with 16 bits dropped. The launch angle
		// w_3[u] in tenths of a degree becomes angle units through << 12 / 3600.
		int dl = (int) g.b ( ( (long) dx * (long) dx + (long) dy * (long) dy) >> 16);
		int dA = (g.w_3 [g.u] << 12) / 3600;
		int yM = ( ( (g.q (dA) * dl / (2 * g.r (dA))) >> 8) );

		// putting line drawn as an arc of 32 segments
		for (int j = 0; j <= 32; j++)
		{
			int r = px + g.l (g.f_4 [0] + ( (dx * j) >> 5));

			// j << 11 >> 5 equals j * 64, so the angle runs from 0 to 2048, half the 4096-unit
			// turn, across the 33 points.
			int s = py + g.m (g.f_4 [1] + ( (dy * j) >> 5)) - ( (yM * g.q (j << 11 >> 5)) >> 12);
			g.a (c, 0x00FF0000);
			c.drawLine (npx, npy, r, s);
			npx = r;
			npy = s;
		}
	}

	g.c (c, 0, 0, 240, 320);

	// Black 22-pixel bands cover the top and bottom of the screen.
	c.setColor (0);
	c.fillRect (0, 0, 240, 22);
	c.fillRect (0, 298, 240, 22);

	boolean isPB = (g.R == 17 || g.R == 19 || g.R == 48);

	// Other players' markers are drawn only when their y lies strictly between 16 and 304.
	for (int j = 0; j < 2; j++)
	{
		if (g.t != j && g.a_2 (j) != 4 && !g.a (j))
		{
			int x = g.l (g.r_3 [j]) - tX;
			int y = g.m (g.s_3 [j]) - tY;

			if (y + 2 < 304 && y - 2 > 16)
				g.a_7 [11].a (c, 1, x, y, 0, 0, 0);
		}
	}

	int px = g.l (g.e_4 [0]) - tX;
	int py = g.m (g.e_4 [1]) - tY;

	if (g.R != 0 && py + 2 < 304)
	{
		if (py - 2 > 16)
		{
			g.a_7 [11].a (c, 0, px, py, 0, 0, 0);
		}
	}

	if ( (py + 2 < 304) && isPB)
	{
		// On screen 17, decrementing aH_2 alternates the font's mode every frame.
		if (g.R == 17)
			g.j_5.e_2 ( (--g.aH_2) % 2);
		if (!g.b_7 (g.e_4))
		{
			String tRI = g.c_6 (g.t);

			g.j_5.a (tRI);

			int hX = k.a_4 / 2;

			int aL = px;
			int aY = py + 16;
			int align = 17;

			// The align values combine as Graphics anchor bits: 17 = HCENTER|TOP, 20 = LEFT|TOP,
			// 24 = RIGHT|TOP. Labels that would cross x = 4 or 232 are pinned to that edge.
			if (aL + hX <= 232)
			{
				if (aL - hX < 4)
				{
					aL = 4;
					align = 20;
				}
			}
			else
			{
				aL = 232;
				align = 24;
			}

			// When the label would run past y = 318, TOP is swapped for BOTTOM and the label moves
			// 16 pixels above the point.
			if (py < 318 && aY + g.j_5.d () > 318)
			{
				align = (align & ~0x10);
				align = (align & ~2);
				align = (align | 0x20);
				aY = py - 16;
			}

			if (py > 320 || py < 0 || px > 240 || px < 0)
			{
				aY = -1;
			}

			if (aY != -1)
				g.a (c, g.j_5, tRI, aL, aY, align, 0);
		}
		g.j_5.e_2 (0);
	}

	if (g.R == 0)
	{
		String bT = (g.b_6 (bL) ? g.a_8 (149) : g.a_8 (92 + g.w (bL)));
		boolean isP = bL == 4 || g.b_6 (bL);

		if (isP)
		{
			if (mB >= 30)
			{
				g.a (2, c, mA, mB);
			}
		}
		else
		{
			if (mB >= 30)
			{
				g.a (11, c, mA, mB);
			}
		}

		g.k_5.a (bT);

		String av = g.a_8 (102 + g.u);
		int hX = k.a_4 / 2;

		int sA = mA;
		int aA = 17;

		// Same edge pinning as above, except the right limit also leaves room for g.aK_2.
		if (sA + hX > 232 - g.aK_2)
		{
			sA = 232 - g.aK_2;
			aA = 24;

		}
		else if (sA - hX < 4)
		{
			sA = 4;
			aA = 20;
		}

		g.k_5.e_2 (0);
		g.k_5.a (c, av, sA, mB + 39 + k.b_2 + 6, aA);

		if (isP)
		{
			g.k_5.e_2 (1);
		}
		g.k_5.a (c, bT, sA, mB + 39, aA);
	}

	if (g.c_7 (g.t))
	{
		// aP_2 drives a slide: state 1 moves aO_2 down by g.a() to 238, then sets state 2 and aQ_2
		// = 6. State 3 moves it back up to g.b(), then sets state 0.
		switch (g.aP_2)
		{
			case 1:

				g.aO_2 -= g.a ();

				if (g.aO_2 < 238)
				{
					g.aO_2 = 238;
					g.aP_2 = 2;
					g.aQ_2 = 6;

				}
				break;
			case 3:

				g.aO_2 += g.a ();

				if (g.aO_2 > g.b ())
				{
					g.aO_2 = g.b ();
					g.aP_2 = 0;
				}
				break;
		}

		g.b (c, g.aO_2, 155);
	}

	if (g.R == 5)
	{
		if (g.af < g.ae)
		{
			int [] cP = g.h_6 [g.af];
			// cP holds x, y and height. The raised ball is drawn at x plus half the height and y
			// plus the height, and the shadow at the ground point.
			int cPX =- (cP [2] >> 1);
			int mTPX = g.l (cP [0] - cPX) - tX;
			int mTPY = g.m (cP [1] + cP [2]) - tY;
			int mPX = g.l (cP [0]) - tX;
			int mPY = g.m (cP [1]) - tY;
			int sHS = cP [2] >> 16 >> 1;
			int t0 = cP [0];
			int t1 = cP [1] - cP [2];

			if (cP [2] >> 16 <= 0 || g.af >= g.am)
			{
				if (g.af < g.am)
					drawSprite (c, 39, mPX + 1, mPY + 1);
			}
			else
			{
				drawSprite (c, 38, mTPX, mTPY);
			}
			if (g.af < g.am)
			{
				int scale = g.m (sHS, 1);

				if (g.an_2 == 0 || g.af < g.an_2)
				{
					g.bv = (g.bv + 1) % 3;
				}
				// The frame shrinks as scale grows, capped at 100 + 10 * d_8, and bv adds a
				// three-step spin. For example, scale 130 with d_8 = 5 gives 27 - 9 = 18, plus bv.
				drawSprite (c, (g.bx = 27 - ( ( ( (scale < 100 + g.d_8 * 10 ? (scale) : 100 + g.d_8 * 10) - 100) / 10 * 3) ) ) + g.bv, mPX, mPY);
			}

			// The first frame calls d_6 at the ball. Before ak, e_6 follows the point three frames
			// behind with bu = 384. Before aj, it follows the current point with bu = 256.
			if (g.af == 0)
			{
				g.d_6 (t0, t1);
			}
			else if (g.af < g.ak)
			{
				g.bu = 384;

				int T = (g.af - 3);
				T = (T < 0 ? 0 : T);
				g.e_6 (g.h_6 [T] [0], g.h_6 [T] [1] - g.h_6 [T] [2]);
			}
			else if (g.af < g.aj)
			{
				g.bu = 256;
				g.e_6 (t0, t1);
			}

			g.a (true, sHS);

		}
		else
		{
			g.a (true, 0);
		}
	}

	if (g.R == 5 && g.af < g.ae)
		i.a (c, 143, 80);

	g.c (c, 0, 0, 240, 320);

	g.a (c, 6, 7, 20);

	if (g.R == 48)
	{
		g.a (c, 0xFFFF2222);

		c.drawLine (25, 25, 40, 25);
		c.drawLine (25, 25, 25, 40);

		c.drawLine (215, 25, 200, 25);
		c.drawLine (215, 25, 215, 40);

		c.drawLine (215, 295, 200, 295);
		c.drawLine (215, 295, 215, 280);

		c.drawLine (25, 295, 40, 295);
		c.drawLine (25, 295, 25, 280);
	}
	else
	{
		renderOverlay (c);
	}

	if (g.R == 5)
	{
		// Draws arrow frames for the signs of F and E. Frame 11 is drawn when both are zero. The
		// arrows jitter 3 pixels on odd g.dr.
		if (g.t_2)
		{
			g.a_7 [7].a (c, 41, 200, 280, 0, 0, 0);

			if (g.E == 0 && g.F == 0)
			{
				g.a_7 [8].a (c, 11, 200, 280, 0, 0, 0);
			}
			else
			{
				int seg = -1;
				if (g.F > 0)
				{
					seg = 13;
				}
				if (g.F < 0)
				{
					seg = 12;
				}
				if (seg != -1)
				{
					g.a_7 [8].a (c, seg, 200 + g.dr % 2 * 3, 280, 0, 0, 0);
				}

				seg = -1;
				if (g.E > 0)
				{
					seg = 14;
				}
				if (g.E < 0)
				{
					seg = 15;
				}
				if (seg != -1)
				{
					g.a_7 [8].a (c, seg, 200, 280 + g.dr % 2 * 3, 0, 0, 0);
				}
			}
		}
	}

	if (g.d_5 () && g.c_7 (g.t))
	{
		l.a (c, 155 + g.aL_2 / 2 + 29);
	}

	n.b (c);
}


/**
 * Draws a 34-pixel band with a 2-pixel strip along its bottom edge, but only when neither g.c_7(t)
 * nor g.a(t) holds.
 */
static void renderOverlay (Graphics c)
{
	if (g.c_7 (g.t) || g.a (g.t))
		return;

	g.c (c, 0, 0, 240, 320);

	g.a (c, 0);
	c.fillRect (0, 0, 240, 34);

	g.a (c, 0xFFFF);
	c.fillRect (0, 32, 240, 2);

	// The text alternates every 12 ticks of g.c_2(): 423 and 165 for one half of the 24-tick
	// cycle, 168 for the other.
	String tt =
			(g.c_2() % 24) < 12 ? (g.a_8 (423) + " " + g.a_8 (165)):
			g.a_8 (168);

	g.j_5.e_2 (0);
	g.j_5.a (c, tt, 120, 17, 3);
}


/**
 * Sprites below 38 are centred on (x, y) using their own width and height. Higher indices are
 * placed at (x, y) as given.
 */
static void drawSprite (Graphics c, int s, int x, int y)
{
	if (s < 38)
	{
		int w = g.t_4.e (s);
		int h = g.t_4.f (s);
		g.t_4.a (c, s, x - (w >> 1), y - (h >> 1), 0, 0, 0);
	}
	else
	{
		g.t_4.a (c, s, x, y, 0, 0, 0);
	}
}


/**
 * Starts the next stroke and resets aim, camera and meter. g.b_7(e_4) selects the projected view,
 * which ends in mode 2. Otherwise mode 0 is used. Nothing happens in mode 0 while J_3 is set.
 */
static void startShot (boolean dCM)
{
	if (g.I == 0 && g.J_3)
		return;

	g.P_3 = true;
	g.Q_3 = true;
	g.R_3 = false;

	a.d ();
	g.C ();
	g.bO = 4;

	if (g.b_7 (g.e_4))
	{
		l.a (true);
		g.M_3 = false;
		g.b_4 [0] &= ~1;
		g.c_11 = null;
		g.bn = 0;
		g.bo = 0;
		g.J_3 = false;
		g.bj = 0;

		// Outside club type 1, the club switches to g.f_3().
		if (g.B (g.u) != 1)
			setClub (g.f_3 ());

		int A = g.e (g.Y_2 [0] - g.e_4 [0], g.Y_2 [1] - g.e_4 [1]);

		g.bk = A;
		g.bl = A;
		g.bm = A;

		g.F_2 = true;

		int q = g.q (g.bk);
		int r = g.r (g.bk);

		int l = g.l (g.e_4 [0], g.e_4 [1]);
		// S_2 lies 2000 units ahead of the ball along the aim, and T_2 lies 24 units behind it and
		// 15 units up. U_2 is built from them, and each projection below uses it.
		g.S_2 [0] = g.e_4 [0] + (int) ( (131072000L * r) >> 12);
		g.S_2 [1] = g.e_4 [1] - (int) ( (131072000L * q) >> 12);
		g.S_2 [2] = l;
		g.T_2 [0] = g.e_4 [0] - (int) ( (1572864L * r) >> 12);
		g.T_2 [1] = g.e_4 [1] + (int) ( (1572864L * q) >> 12);
		g.T_2 [2] = l + 15 * 65536;
		g.c (g.U_2, g.T_2, g.S_2);

		int [] mMT = g.m_6;
		int [] mPT = g.n_5;

		int [] mS = g.l_6;
		int [] mD = g.o_4;

		g.a (mS, g.T_2, g.S_2);
		mS [2] = 0;
		g.a_10 (mS);
		g.a (mD, mS);

		// mD is derived from the flat forward vector mS with the quarter-turn components g.r(1024)
		// and g.q(1024).
		g.a (mD, g.r (1024), g.q (1024));

		// project a 10 x 40 grid of ground points in front of the ball
		for (int j = 0; j < 40; j++)
		{
			for (int i = 0; i < 10; i++)
			{
				int k = i + (j * 10);

				// Grid points are 8 units apart. The half-cell term centres the ten columns from
				// -4.5 to 4.5 cells, and rows start one cell behind the ball.
				mPT [0] = g.e_4 [0] + ( ( (i - 5) * mD [0] * 8)) +
						( ( (mD [0] * 8 >> 1)) ) +
						( ( (j - 1) * mS [0] * 8) );
				mPT [1] = g.e_4 [1] + ( ( (i - 5) * mD [1] * 8) ) +
						( ( (mD [1] * 8 >> 1)) ) +
						( ( (j - 1) * mS [1] * 8) );
				mPT [2] = g.l (mPT [0], mPT [1]);

				// Heights are stored with 11 bits dropped. H_2 is 1 only for positive coordinates
				// whose g.h tile code is 2.
				g.I_2 [k] = (short) (mPT [2] >> 11);

				g.H_2 [k] = (mPT [0] > 0 && mPT [1] > 0 &&
						g.h (mPT [0] >> 16, mPT [1] >> 16) == 2 ? 1 : 0);

				g.b (mMT, mPT, g.U_2);
				g.d (mPT, mMT);

				g.F_3 [k] = mPT [0];
				g.G_2 [k] = mPT [1] * 320/320;
			}
		}

		g.w ();

		g.h_4 [2] = g.l (g.h_4 [0], g.h_4 [1]);

		mPT [0] = g.h_4 [0];
		mPT [1] = g.h_4 [1];
		mPT [2] = g.h_4 [2];
		g.b (mMT, mPT, g.U_2);
		g.d (mPT, mMT);
		g.aY_2 = mPT [0];
		g.ba_2 = mPT [1] * 320 / 320;
		g.aZ_2 = 0;
		// The hole marker is hidden with -1 when its projected y falls outside 154..320.
		if (g.ba_2 < 154 || g.ba_2 > 320)
		{
			g.aY_2 = -1;
			g.ba_2 = -1;
		}

		g.f_4 [2] = g.l (g.f_4 [0], g.f_4 [1]);

		mPT [0] = g.f_4 [0];
		mPT [1] = g.f_4 [1];
		mPT [2] = g.f_4 [2];
		g.b (mMT, mPT, g.U_2);
		g.d (mPT, mMT);
		g.bb_2 = mPT [0];
		g.bc_2 = mPT [1] * 320 / 320;

		g.bq = g.br;
		for (int j = 0; j < g.bq; j++)
		{
			int k = g.L_2 [j];
			mPT [0] = g.d_5 [k] [0];
			mPT [1] = g.d_5 [k] [1];
			mPT [2] = 262144;

			int hN;

			hN = g.c_11 (g.e_4, mPT);

			g.b (mMT, mPT, g.U_2);
			g.d (mPT, mMT);

			g.d_5 [k] [6] = mPT [0];
			g.d_5 [k] [7] = mPT [1] * 320 / 320;

			if (g.d_5 [k] [3] == 1)
			{
				// The hole-distance value hN becomes a marker size. With d_5[k][3] equal to 1, hN
				// = 5 gives 8 and is also copied to aZ_2. Otherwise hN = 5 gives 6, and values of
				// 16 or more give 0.
				hN = (hN < 2 ? 12 : (hN < 4 ? 10 : (hN < 8 ? 8 : (hN < 16 ? 6 : 4))));
				g.aZ_2 = hN;
			}
			else
			{
				hN = (hN < 2 ? 12 : (hN < 3 ? 10 : (hN < 4 ? 8 : (hN < 6 ? 6 : (hN < 10 ? 4 : (hN < 16 ? 2 : 0))))));
			}
			g.d_5 [k] [8] = hN;
		}

		boolean sN;
		// Bubble sorts the index list L_2 by projected y, repeating passes until none swaps.
		do
		{
			sN = false;
			for (int j = 0; j < g.bq - 1; j++)
			{
				int a = g.L_2 [j];
				int b = g.L_2 [j + 1];

				if (g.d_5 [a] [7] > g.d_5 [b] [7])
				{
					g.L_2 [j] = b;
					g.L_2 [j + 1] = a;

					sN = true;
				}
			}
		}
		while (sN);
		// Since the list is sorted, dropping entries from the end removes every one with projected
		// y of 283 or more.
		do
		{
			int v = g.L_2 [g.bq - 1];

			if (g.d_5 [v] [7] < 283)
			{
				break;
			}

			--g.bq;
		}
		while (g.bq != 0);

		if (g.R == 0)
		{
			g.a_16 (7, -1);
		}
		setMode (2);
		g.au_2 = 0;

	}
	else
	{
		l.a (true);
		g.d_9 = null;

		if (g.I != 0)
		{
			g.J_3 = false;
		}
		g.K_3 = false;

		// dCM resets turn input and aim, aiming at the aim point. A hole more than 110 away, by
		// g.c_11, starts with bz = 2.
		if (dCM)
		{
			g.bn = 0;
			g.bo = 0;
			g.by = 0;

			g.bl = g.e (g.Y_2 [0] - g.e_4 [0], g.Y_2 [1] - g.e_4 [1]);
			g.bA = g.r (g.bl);
			g.bB = g.q (g.bl);
			g.bm = g.bl;
			g.bz = 0;

			if (g.c_11 (g.e_4, g.h_4) > 110)
			{
				g.bz = 2;
			}
		}

		if (g.R == 0)
		{
			playHitSound ();
		}
		setMode (0);
		g.aR_2 |= 2;

		// (at_2 << 12) / 360 turns degrees into angle units before scaling by g.ar_2.
		int eM = (int) (65536L * g.r ((g.at_2 << 12) / 360) * g.ar_2 / 77824L);
		int sa = eM >= 0 ? -1 : 1;
		int ma = 4 - (g.c (eM) >> 14);
		// ma is opposite in sign to eM. For example, 4 - (g.c(eM) >> 14) = 2 gives sa * 32768,
		// half of 0x10000, while 0 gives a full ±1.0.
		if (ma == 0)
		{
			ma = sa << 16;
		}
		else
		{
			ma = sa * (0x10000/ma);
		}

		int mo = g.a_23 [g.n_4];

		if (mo == 1)
		{
			mo = g.af_2.length - 1 - (2);
		}
		else
		{
			mo = g.af_2.length - 1 - (4);
		}

		// For a length of 10 with g.a_23[n_4] equal to 1: entries 8..9 become 0, 6..7 become ma /
		// 2, and 0..5 become ma. Otherwise entries 6..9 become 0 and 0..5 become ma.
		for (int k = mo + 1; k < g.af_2.length; k++)
		{
			g.af_2 [k] = 0;
		}

		if (g.a_23 [g.n_4] == 1)
		{
			g.af_2 [mo--] = ma >> 1;
			g.af_2 [mo--] = ma >> 1;
		}

		while (mo >= 0)
		{
			g.af_2 [mo--] = ma;
		}

		// n_5 is the flat direction from the ball to the aim point, passed through g.a_10, with
		// 655360 (10.0) and (0, -4096) applied and the ball added. Its g.b value is C.
		g.a (g.o_4, g.Y_2);
		g.c (g.o_4, g.e_4);

		g.o_4 [2] = 0;
		g.a (g.n_5, g.o_4);
		g.a_10 (g.n_5);
		g.a (g.n_5, 655360);
		g.a (g.n_5, 0, -4096);
		g.b (g.n_5, g.e_4);

		int C = g.b (g.n_5);
		if (g.b_6 (C) || C == 4)
		{
			g.M_3 = false;
		}
		else
		{
			g.M_3 = false;
		}

		n.a ();

		g.au_2 = 0;
		g.bE = 12;

		setMode (0);
	}
}
}
