/*
 * Runs a live viewer and tuning tool for a VGA capture device. It detects the video mode, shows
 * each grabbed frame in the main window, and opens a second window of controls for position, PLL,
 * sample phase and per-channel offset and gain. The constructor enters run on the calling thread.
 * Each pass of the loop does two things. First, under a lock on the shared grabber, it sends
 * pending parameter edits and reads the parameters back. Second, it grabs a frame, unpacks it into
 * the r, g and b arrays, and measures fixed regions given as fractions of the frame size. Button
 * presses only edit gp_read and raise flags, and the loop acts on them on its next pass. AUTO
 * moves position, black offset, white gain and sample phase by one small step per frame.
 * getDetuned and the spline code turn a band where odd and even columns differ into averaged
 * waveform, rise-time and sync-position plots.
 */
import com.epiphan.vga2usb.Frame;
import com.epiphan.vga2usb.GrabParameters;
import com.epiphan.vga2usb.Grabber;
import com.epiphan.vga2usb.PixelFormat;
import com.epiphan.vga2usb.RawFrame;
import com.epiphan.vga2usb.VideoMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/* 
 * A Viewer and Parameter Tweaker for VGA2USB grabber 
 */

public class VGAGrabber extends JFrame implements Runnable {
	String builddate="23 July 2016";
	private static final long serialVersionUID = 1L;
	/**
	 * Width in pixels of the waveform image and length of the three interpolation sums in run. The
	 * saved-level match uses half of it (500) as the distance between the odd-column half and the
	 * even-column half of each averaged curve.
	 */
	int IMG_WIDTH=1000;
	/**
	 * Fraction of full scale 255. With 0.85, getDetuned needs every channel to reach above 216.75
	 * and below 38.25, and the rise-time markers are drawn at these same two levels.
	 */
	double bwthreshold=0.85;
	/**
	 * A null value makes the outer loop in run call detectVideoMode again. The size check after
	 * each frame clears it, which forces a fresh detection.
	 */
	VideoMode vm;
	static VGAGrabber frame;
	String title;
	JLabel label;
	static Grabber grabber;
	/**
	 * Set when gp_read holds edits that must be sent. The frame loop sends them and clears this
	 * flag and blockGPread together while holding the grabber lock.
	 */
	boolean setGPara=false;
	/**
	 * While true, the frame loop does not overwrite gp_read with a read-back. This keeps an edit
	 * made in the listener from being lost before it is sent.
	 */
	boolean blockGPread=false;
	/**
	 * Six mean levels captured by getLevels, in the same order as the columns of curves:
	 * odd-column R, G, B, then even-column R, G, B. The value -1 means nothing has been captured,
	 * and the match runs only once savedlevels[0] is positive.
	 */
	double [] savedlevels={-1,-1,-1,-1,-1,-1};
	/**
	 * Set by the getLevels button. It is cleared once the next frame's band averages have been
	 * stored in savedlevels.
	 */
	boolean b_takelevel=false;
	RawFrame rf;
	/**
	 * Channel values 0 to 255, indexed [x][y] (column first). getrgbframe reallocates r, g and b
	 * on every frame, so their size always matches the last grabbed frame.
	 */
	int [][] r;
	int [][] g;
	int [][] b;
	/**
	 * Row-major w*256 pixel buffer for the gradient image. Row 255-v holds intensity v, so
	 * brighter values plot higher.
	 */
	int [] gradient;
	/**
	 * Per channel, row 0 holds the minimum, row 1 the maximum, and row 2 the standard deviation
	 * over the dark measuring region.
	 */
	double [][] noise_b;
	double [] noise_sum;
	double [] noise_g;
	int h;
	int w;
	/**
	 * Stays 0 until alignImage has run once. The first call only increments it, so the first frame
	 * after AUTO is not used for alignment.
	 */
	int status=0;
	/**
	 * Direction of the last one-step position change: 1, -1, or 0 for none. A step in the opposite
	 * direction means the edge has been crossed, and the alignment stage ends.
	 */
	int oldshift=0;
	double oldint=0;
	double []vmin;
	double []vmax;
	double []vdif;
	/**
	 * These flags track how far the AUTO sequence has got. The order is: horizontal alignment,
	 * vertical alignment (doyalign, hvaligned), a second horizontal pass (hvhaligned), first black
	 * search, white search, second black search, and finally the phase sweep (bphase). The *start
	 * flags make the first frame of a stage reset its parameters instead of measuring.
	 */
	boolean hvaligned=false;
	boolean hvhaligned=false;
	boolean doyalign=false;
	boolean foundblack=false;
	boolean foundblack2start=true;
	boolean foundblack2=false;	
	boolean whitestart=true;
	boolean whitestart2=true;
	boolean foundwhite=false;
	boolean bphase=false;
	boolean bphasestart=true;
	/**
	 * Set when an alignment stage ends without finding both edges. The finished AUTO run prints a
	 * warning for each set flag.
	 */
	boolean hwarn=false;
	boolean vwarn=false;

	/**
	 * Cleared to leave the inner frame loop. The outer loop then builds a new control window and
	 * Mode, using the current mode or a newly detected one.
	 */
	boolean validmode=false;
	double oldintr;
	double oldintg;
	double oldintb;
	GParam gpframe;
	/**
	 * Parameters read on the first frame after a mode is set up. RESET sends these back to the
	 * grabber.
	 */
	GrabParameters gp_reset;
	boolean b_reset_gp=false;
	/**
	 * True while AUTO is not running. The frame loop runs the automatic steps only while this is
	 * false.
	 */
	boolean alldone;
	/**
	 * ipixel is the IMG_WIDTH x 256 waveform image, and ihpos the sync-position image. Both are
	 * redrawn each frame and shown by updateGrabParams.
	 */
	Image ipixel=null;
	Image ihpos=null;
	Image igradient;
	/**
	 * Control window. Every button and text field shares one listener that edits gp_read under the
	 * grabber lock and then raises a flag. The frame loop in the outer object sends gp_read and
	 * refreshes the fields from the read-back. Its arrow keys move pixeloffset, which shifts the
	 * raw-sample plot sideways.
	 */
	public class GParam extends JFrame {
		private static final long serialVersionUID = 1L;
		JButton b_auto;
		JButton b_reset;
		JButton b_stop;
		JButton b_takelevel;
		JCheckBox ch_showraw;
		JCheckBox ch_showavg;
		JCheckBox ch_showrise;
		JCheckBox ch_blackcrush;
		JLabel jl_hori;
		JButton b_hori_p;
		JTextField tf_hori;
		JButton b_hori_m;
		JLabel jl_verti;
		JButton b_verti_p;
		JTextField tf_verti;
		JButton b_verti_m;
		JLabel jl_pll;
		JButton b_pll_p;
		JTextField tf_pll;
		JButton b_pll_m;
		JLabel jl_phase;
		JButton b_phase_p;
		JTextField tf_phase;
		JButton b_phase_m;
		JLabel jl_offs;
		JButton b_ro_p;
		JTextField tf_ro;
		JButton b_ro_m;
		JButton b_go_p;
		JTextField tf_go;
		JButton b_go_m;
		JButton b_bo_p;
		JTextField tf_bo;
		JButton b_bo_m;
		JLabel jl_gain;
		JButton b_rg_p;
		JTextField tf_rg;
		JButton b_rg_m;
		JButton b_gg_p;
		JTextField tf_gg;
		JButton b_gg_m;
		JButton b_bg_p;
		JTextField tf_bg;
		JButton b_bg_m;
		JLabel jl_n_black_r;
		JLabel jl_n_black_g;
		JLabel jl_n_black_b;
		JLabel jl_n_grey;
		JLabel labelg;
		JLabel labelpix;
		JLabel labelhpos;
		JLabel jl_modeinfo;
		/**
		 * The parameter set the controls edit. The frame loop replaces it with a fresh read-back
		 * on every pass in which blockGPread is false, so an edit must be followed by a send
		 * before that read.
		 */
		GrabParameters gp_read;
		VGAGrabber vgrab;
		/**
		 * Sideways shift in image pixels for the raw-sample dots in getDetuned. The left and right
		 * arrows in this window step it by one.
		 */
		int pixeloffset=0;
	
		/**
		 * With set true, mod becomes the new hshift. Otherwise mod is added to it. No range is
		 * enforced.
		 */
		void changeHori(int mod, boolean set ) {
			if(set) {
				gp_read.hshift=mod;
			} else {
				gp_read.hshift+=mod;
			}
		}
		
		/**
		 * Same pattern for vshift: an absolute value when set, otherwise a relative step, with no
		 * clamping.
		 */
		void changeVerti(int mod, boolean set) {
			if(set) {
				gp_read.vshift=mod;
			} else {
				gp_read.vshift+=mod;
			}
		}

		/**
		 * Same pattern for pllshift: absolute when set, otherwise added, with no clamping.
		 */
		void changePLL(int mod, boolean set) {
			if(set) {
				gp_read.pllshift=mod;
			} else {
				gp_read.pllshift+=mod;
			}
		}

		/**
		 * The code what picks the field: 0 to 2 are the red, green and blue gains, 3 to 5 the
		 * offsets, and 6 the phase. In step mode the current value is read, mod is added, and the
		 * result is clamped to [low, high]. In set mode setval is written as given, and mod, low
		 * and high are ignored.
		 */
		void setGainOffsPhase( int what, int mod, int low, int high, int setval, boolean set ) {
			int i=setval;
			if(!set) {
				switch(what){
				case 0:
				  i=gp_read.gain_r;
				  break;
				case 1:
				  i=gp_read.gain_g;
				  break;
				case 2:
				  i=gp_read.gain_b;
				  break;
				case 3:
				  i=gp_read.offset_r;
				  break;
				case 4:
				  i=gp_read.offset_g;
				  break;
				case 5:
				  i=gp_read.offset_b;
				  break;
				case 6:
				  i=gp_read.phase;
				  break;
				}
				// Example: gain_r is 255 and mod is +1, giving 256, which the next two lines clamp
				// back to 255. A phase of 0 with mod -1 stays at 0.
				i+=mod;
		
				if(i<low) { i=low;}
				if(i>high) { i=high;}
			}
	
			switch(what){
				case 0:
				  gp_read.gain_r=i;
				  break;
				case 1:
				  gp_read.gain_g=i;
				  break;
				case 2:
				  gp_read.gain_b=i;
				  break;
				case 3:
				  gp_read.offset_r=i;
				  break;
				case 4:
				  gp_read.offset_g=i;
				  break;
				case 5:
				  gp_read.offset_b=i;
				  break;
				case 6:
				  gp_read.phase=i;
				  break;
			}
		}
		/**
		 * vg is the viewer whose auto-sequence state the listener resets and whose flags it
		 * raises. The window lays out three columns of controls with GridBagLayout and binds the
		 * arrow keys.
		 */
		GParam(VGAGrabber vg) {
			vgrab=vg;
			ActionListener buttonlistener = new ActionListener() {
				public void actionPerformed(ActionEvent e){ synchronized(grabber) {
					// Blocks read-back until the edit is sent. Reset unblocks at once, and every
					// other command raises setGPara. The frame loop pushes and reads back under
					// the same lock, so it sees the whole edit or none of it.
					VGAGrabber.this.blockGPread=true;
					String command=e.getActionCommand();
					// AUTO returns every tuned value to a starting point (shifts and offsets 0,
					// gains 255, phase 0) and clears the stage flags. Clearing alldone then lets
					// the frame loop run the steps again from alignment. AUTO is disabled until
					// the sequence finishes or STOP is pressed.
					if(command.equals("auto")) {
						gp_read.hshift=0;
						gp_read.vshift=0;
						gp_read.offset_r=0;
						gp_read.offset_g=0;
						gp_read.offset_b=0;
						gp_read.gain_r=255;
						gp_read.gain_g=255;
						gp_read.gain_b=255;
						gp_read.phase=0;
						vgrab.oldintr=0.0;
						vgrab.oldintg=0.0;
						vgrab.oldintb=0.0;
						vgrab.oldshift=0;
						vgrab.hvhaligned=false;
						vgrab.hvaligned=false;
						vgrab.doyalign=false;
						vgrab.foundblack=false;
						vgrab.foundblack2=false;
						vgrab.foundwhite=false;
						vgrab.whitestart=true;
						vgrab.whitestart2=true;
						vgrab.foundblack2start=true;
						vgrab.bphase=false;
						vgrab.hwarn=false;
						vgrab.vwarn=false;
						b_auto.setEnabled(false);
						vgrab.alldone=false;
						b_stop.setEnabled(true);
					}
					// STOP only sets alldone. Whatever the sequence has written into gp_read
					// stays, and is sent because setGPara is raised below.
					if(command.equals("stop")) {
						vgrab.alldone=true;
						b_stop.setEnabled(false);
						b_auto.setEnabled(true);
					}
					// Only raises a flag. The frame loop captures the levels from the next frame's
					// band averages.
					if(command.equals("takelevel")) {
						vgrab.b_takelevel=true;
					}
	
					// The "<-" button adds 1 to hshift and "->" subtracts 1. The viewer's LEFT and
					// RIGHT keys click these same buttons.
					if(command.equals("b_hori_m")) {
						GParam.this.changeHori(1, false);
						}
					if(command.equals("b_hori_p")) {
						GParam.this.changeHori(-1, false);
					}
					// Enter in a text field sets the value absolutely. Text that does not parse
					// shows a dialog and falls back to a fixed value. Positions and PLL fall back
					// to 0.
					if(command.equals("tf_hori")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_hori.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Horizontal Position, resetting to 0","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=0;
						}
						GParam.this.changeHori(i, true);
					}
					if(command.equals("b_verti_m")) {
						GParam.this.changeVerti(-1, false);
					}
					if(command.equals("b_verti_p")) {
						GParam.this.changeVerti(1, false);
					}
					if(command.equals("tf_verti")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_verti.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Vertical Position, resetting to 0","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=0;
						}
						GParam.this.changeVerti(i, true);
					}
					if(command.equals("b_pll_m")) {
						GParam.this.changePLL(-1, false);
					}
					if(command.equals("b_pll_p")) {
						GParam.this.changePLL(1, false);
					}
					if(command.equals("tf_pll")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_pll.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for pll, resetting to 0","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=0;
						}
						GParam.this.changePLL(i, true);
					}
					if(command.equals("b_phase_m")) {
						// Phase is kept within 0 to 31, matching the 32-entry vmin, vmax and vdif
						// arrays that findphase indexes by phase.
						GParam.this.setGainOffsPhase(6, -1, 0, 31, 0, false );
					}
					if(command.equals("b_phase_p")) {
						GParam.this.setGainOffsPhase(6, 1, 0, 31, 0, false );
					}
					if(command.equals("tf_phase")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_phase.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for phase, resetting to 0","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=0;
						}
						// In set mode the typed phase is written without clamping. A value outside
						// 0 to 31 reaches gp_read as typed.
						GParam.this.setGainOffsPhase(6, 1, 0, 31, i, true );
					}
					if(command.equals("b_ro_m")) {
						GParam.this.setGainOffsPhase(3, -1, 0, 255, 0, false );
					}
					if(command.equals("b_ro_p")) {
						GParam.this.setGainOffsPhase(3, 1, 0, 255, 0, false );
					}
					// Offsets fall back to 31 when the text does not parse. The buttons keep
					// offsets within 0 to 255.
					if(command.equals("tf_ro")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_ro.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Red Offset, resetting to 31","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=31;
						}
						GParam.this.setGainOffsPhase(3, 0, 0, 255, i, true );
					}
					if(command.equals("b_go_m")) {
						GParam.this.setGainOffsPhase(4, -1, 0, 255, 0, false );
					}
					if(command.equals("b_go_p")) {
						GParam.this.setGainOffsPhase(4, 1, 0, 255, 0, false );
					}
					if(command.equals("tf_go")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_go.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Green Offset, resetting to 31","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=31;
						}
						GParam.this.setGainOffsPhase(4, 0, 0, 255, i, true );
					}
					if(command.equals("b_bo_m")) {
						GParam.this.setGainOffsPhase(5, -1, 0, 255, 0, false );
					}
					if(command.equals("b_bo_p")) {
						GParam.this.setGainOffsPhase(5, 1, 0, 255, 0, false );
					}
					if(command.equals("tf_bo")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_bo.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Blue Offset, resetting to 31","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=31;
						}
						GParam.this.setGainOffsPhase(5, 0, 0, 255, i, true );
					}
					if(command.equals("b_rg_m")) {
						GParam.this.setGainOffsPhase(0, -1, 0, 255, 0, false );
					}
					if(command.equals("b_rg_p")) {
						GParam.this.setGainOffsPhase(0, 1, 0, 255, 0, false );
					}
					// Gains fall back to 182 when the text does not parse. The buttons keep gains
					// within 0 to 255.
					if(command.equals("tf_rg")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_rg.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Red Gain, resetting to 182","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=182;
						}
						GParam.this.setGainOffsPhase(0, 0, 0, 255, i, true );
					}
					if(command.equals("b_gg_m")) {
						GParam.this.setGainOffsPhase(1, -1, 0, 255, 0, false );
					}
					if(command.equals("b_gg_p")) {
						GParam.this.setGainOffsPhase(1, 1, 0, 255, 0, false );
					}
					if(command.equals("tf_gg")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_gg.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Green Gain, resetting to 182","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=182;
						}
						GParam.this.setGainOffsPhase(1, 0, 0, 255, i, true );
					}
					if(command.equals("b_bg_m")) {
						GParam.this.setGainOffsPhase(2, -1, 0, 255, 0, false );
					}
					if(command.equals("b_bg_p")) {
						GParam.this.setGainOffsPhase(2, 1, 0, 255, 0, false );
					}
					if(command.equals("tf_bg")) {
						int i; 
						try {
							i=Integer.parseInt(GParam.this.tf_bg.getText());
						} catch(NumberFormatException nfe) {
							JOptionPane.showMessageDialog(null, "Can't parse number for Blue Gain, resetting to 182","No Problem detected.", JOptionPane.INFORMATION_MESSAGE);
							i=182;
						}
						GParam.this.setGainOffsPhase(2, 0, 0, 255, i, true );
					}
					// RESET clears the read block at once and asks the loop to send gp_reset.
					// Every other command raises setGPara, so gp_read is sent and the block is
					// lifted on the next pass.
					if(command.equals("reset")) {
						GParam.this.vgrab.b_reset_gp=true;
						VGAGrabber.this.blockGPread=false;
					} else {
						GParam.this.vgrab.setGPara=true;
					}
				}}
			};
			// Columns 0 to 6 hold position, PLL and phase. Columns 7 to 14 hold offset and gain.
			// Column 15 holds the mode text. Every button and field gets an action command that
			// matches a branch of buttonlistener.
			setTitle("Parameters");
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(1,1,1,1);
			c.weighty=0;
			c.weightx=0;
	
			jl_hori=new JLabel("Horizontal Position");
			jl_hori.setToolTipText("sets horizontal position");
			jl_hori.setHorizontalAlignment(SwingConstants.CENTER);
			c.gridx=0;
			c.gridy=0;
			c.gridwidth=7;
			c.gridheight=1;
			this.add(jl_hori, c );
	
			b_hori_m=new JButton("<-");
			c.gridx=0;
			c.gridy=1;
			c.gridwidth=1;
			c.gridheight=1;
			b_hori_m.addActionListener(buttonlistener);
			b_hori_m.setActionCommand("b_hori_m");
			this.add(b_hori_m, c );
	
			tf_hori=new JTextField("",4);
			tf_hori.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_hori.addActionListener(buttonlistener);
			tf_hori.setActionCommand("tf_hori");
			c.gridx=1;
			c.gridy=1;
			c.gridwidth=5;
			c.gridheight=1;
			this.add(tf_hori, c );
	
			b_hori_p=new JButton("->");
			c.gridx=6;
			c.gridy=1;
			c.gridwidth=1;
			c.gridheight=1;
			b_hori_p.addActionListener(buttonlistener);
			b_hori_p.setActionCommand("b_hori_p");
			this.add( b_hori_p, c );
	
			jl_verti=new JLabel("Vertical Position");
			jl_verti.setToolTipText("sets scanline where screen starts");
			jl_verti.setHorizontalAlignment(SwingConstants.CENTER);
			c.gridx=0;
			c.gridy=2;
			c.gridwidth=7;
			c.gridheight=1;
			this.add(jl_verti, c );
	
			b_verti_m=new JButton("-");
			c.gridx=0;
			c.gridy=3;
			c.gridwidth=1;
			c.gridheight=1;
			b_verti_m.addActionListener(buttonlistener);
			b_verti_m.setActionCommand("b_verti_m");
			this.add( b_verti_m, c );
	
			tf_verti=new JTextField("",4);
			tf_verti.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_verti.addActionListener(buttonlistener);
			tf_verti.setActionCommand("tf_verti");
			c.gridx=1;
			c.gridy=3;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_verti, c );
	
			b_verti_p=new JButton("+");
			c.gridx=6;
			c.gridy=3;
			c.gridwidth=1;
			c.gridheight=1;
			b_verti_p.addActionListener(buttonlistener);
			b_verti_p.setActionCommand("b_verti_p");
			this.add(b_verti_p, c );
	
			jl_pll=new JLabel("tune phase locked loop");
			jl_pll.setToolTipText("tunes pixel clock");
			jl_pll.setHorizontalAlignment(SwingConstants.CENTER);
			c.gridx=0;
			c.gridy=4;
			c.gridwidth=7;
			c.gridheight=1;
			this.add(jl_pll, c );
	
			b_pll_m=new JButton("-");
			c.gridx=0;
			c.gridy=5;
			c.gridwidth=1;
			c.gridheight=1;
			b_pll_m.addActionListener(buttonlistener);
			b_pll_m.setActionCommand("b_pll_m");
			this.add( b_pll_m, c );
	
			tf_pll=new JTextField("",4);
			tf_pll.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_pll.addActionListener(buttonlistener);
			tf_pll.setActionCommand("tf_pll");
			c.gridx=1;
			c.gridy=5;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_pll, c );
	
			b_pll_p=new JButton("+");
			c.gridx=6;
			c.gridy=5;
			c.gridwidth=1;
			c.gridheight=1;
			b_pll_p.addActionListener(buttonlistener);
			b_pll_p.setActionCommand("b_pll_p");
			this.add( b_pll_p, c );
	
			jl_phase=new JLabel("tune sample phase");
			jl_phase.setToolTipText("shift point of sample taken on pixels (relative to pixel clock edges)");
			jl_phase.setHorizontalAlignment(SwingConstants.CENTER);
			c.gridx=0;
			c.gridy=6;
			c.gridwidth=7;
			c.gridheight=1;
			this.add(jl_phase, c );
	
			b_phase_m=new JButton("-");
			c.gridx=0;
			c.gridy=7;
			c.gridwidth=1;
			c.gridheight=1;
			b_phase_m.addActionListener(buttonlistener);
			b_phase_m.setActionCommand("b_phase_m");
			this.add( b_phase_m, c );
	
			tf_phase=new JTextField("",4);
			tf_phase.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_phase.addActionListener(buttonlistener);
			tf_phase.setActionCommand("tf_phase");
			c.gridx=1;
			c.gridy=7;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_phase, c );
	
			b_phase_p=new JButton("+");
			c.gridx=6;
			c.gridy=7;
			c.gridwidth=1;
			c.gridheight=1;
			b_phase_p.addActionListener(buttonlistener);
			b_phase_p.setActionCommand("b_phase_p");
			this.add( b_phase_p, c );
	
			// Row 8 holds the AUTO, STOP, RESET and getLevels buttons.
			b_auto=new JButton("AUTO");
			c.gridx=0;
			c.gridy=8;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( b_auto, c );
			b_auto.addActionListener(buttonlistener);
			b_auto.setActionCommand("auto");
	
			b_stop=new JButton("STOP");
			c.gridx=5;
			c.gridy=8;
			c.gridwidth=2;
			c.gridheight=1;
			this.add( b_stop, c );
			b_stop.addActionListener(buttonlistener);
			b_stop.setActionCommand("stop");
			// STOP starts disabled. AUTO enables it and STOP disables it again.
			b_stop.setEnabled(false);
	
			b_reset=new JButton("RESET");
			c.gridx=7;
			c.gridy=8;
			c.gridwidth=2;
			c.gridheight=1;
			this.add( b_reset, c );
			b_reset.addActionListener(buttonlistener);
			b_reset.setActionCommand("reset");
	
			b_takelevel=new JButton("getLevels");
			c.gridx=9;
			c.gridy=8;
			c.gridwidth=6;
			c.gridheight=1;
			this.add( b_takelevel, c );
			b_takelevel.addActionListener(buttonlistener);
			b_takelevel.setActionCommand("takelevel");
	
			jl_offs=new JLabel("Offset");
			jl_offs.setToolTipText("sets threshold at which voltage of the RGB signal the black level (ADC = zero) is");
			jl_offs.setHorizontalAlignment(SwingConstants.CENTER);
			c.gridx=7;
			c.gridy=0;
			c.gridwidth=8;
			c.gridheight=1;
			this.add(jl_offs, c );
	
			c.gridx=7;
			c.gridy=1;
			c.gridwidth=1;
			c.gridheight=1;
			this.add(new JLabel("Red:"), c );

			b_ro_m=new JButton("-");
			c.gridx=8;
			c.gridy=1;
			c.gridwidth=1;
			c.gridheight=1;
			b_ro_m.addActionListener(buttonlistener);
			b_ro_m.setActionCommand("b_ro_m");
			this.add( b_ro_m, c );
	
			tf_ro=new JTextField("",4);
			tf_ro.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_ro.addActionListener(buttonlistener);
			tf_ro.setActionCommand("tf_ro");
			c.gridx=9;
			c.gridy=1;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_ro, c );
	
			b_ro_p=new JButton("+");
			c.gridx=14;
			c.gridy=1;
			c.gridwidth=1;
			c.gridheight=1;
			b_ro_p.addActionListener(buttonlistener);
			b_ro_p.setActionCommand("b_ro_p");
			this.add( b_ro_p, c );
	
			c.gridx=7;
			c.gridy=2;
			c.gridwidth=1;
			c.gridheight=1;
			this.add(new JLabel("Green:"), c );
	
			b_go_m=new JButton("-");
			c.gridx=8;
			c.gridy=2;
			c.gridwidth=1;
			c.gridheight=1;
			b_go_m.addActionListener(buttonlistener);
			b_go_m.setActionCommand("b_go_m");
			this.add( b_go_m, c );
	
			tf_go=new JTextField("",4);
			tf_go.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_go.addActionListener(buttonlistener);
			tf_go.setActionCommand("tf_go");
			c.gridx=9;
			c.gridy=2;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_go, c );

			b_go_p=new JButton("+");
			c.gridx=14;
			c.gridy=2;
			c.gridwidth=1;
			c.gridheight=1;
			b_go_p.addActionListener(buttonlistener);
			b_go_p.setActionCommand("b_go_p");
			this.add( b_go_p, c );

			c.gridx=7;
			c.gridy=3;
			c.gridwidth=1;
			c.gridheight=1;
			this.add(new JLabel("Blue:"), c );
	
			b_bo_m=new JButton("-");
			c.gridx=8;
			c.gridy=3;
			c.gridwidth=1;
			c.gridheight=1;
			b_bo_m.addActionListener(buttonlistener);
			b_bo_m.setActionCommand("b_bo_m");
			this.add( b_bo_m, c );
	
			tf_bo=new JTextField("",4);
			tf_bo.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_bo.addActionListener(buttonlistener);
			tf_bo.setActionCommand("tf_bo");
			c.gridx=9;
			c.gridy=3;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_bo, c );

			b_bo_p=new JButton("+");
			c.gridx=14;
			c.gridy=3;
			c.gridwidth=1;
			c.gridheight=1;
			b_bo_p.addActionListener(buttonlistener);
			b_bo_p.setActionCommand("b_bo_p");
			this.add( b_bo_p, c );

			jl_gain=new JLabel("Gain");
			jl_gain.setToolTipText("sets voltage of the RGB signal for white level (ADC = max)");
			jl_gain.setHorizontalAlignment(SwingConstants.CENTER);
			c.gridx=7;
			c.gridy=4;
			c.gridwidth=8;
			c.gridheight=1;
			this.add(jl_gain, c );
	
			c.gridx=7;
			c.gridy=5;
			c.gridwidth=1;
			c.gridheight=1;
			this.add(new JLabel("Red:"), c );
	
			b_rg_m=new JButton("-");
			c.gridx=8;
			c.gridy=5;
			c.gridwidth=1;
			c.gridheight=1;
			b_rg_m.addActionListener(buttonlistener);
			b_rg_m.setActionCommand("b_rg_m");
			this.add( b_rg_m, c );
	
			tf_rg=new JTextField("",4);
			tf_rg.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_rg.addActionListener(buttonlistener);
			tf_rg.setActionCommand("tf_rg");
			c.gridx=9;
			c.gridy=5;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_rg, c );

			b_rg_p=new JButton("+");
			c.gridx=14;
			c.gridy=5;
			c.gridwidth=1;
			c.gridheight=1;
			b_rg_p.addActionListener(buttonlistener);
			b_rg_p.setActionCommand("b_rg_p");
			this.add( b_rg_p, c );

			c.gridx=7;
			c.gridy=6;
			c.gridwidth=1;
			c.gridheight=1;
			this.add(new JLabel("Green:"), c );
	
			b_gg_m=new JButton("-");
			c.gridx=8;
			c.gridy=6;
			c.gridwidth=1;
			c.gridheight=1;
			b_gg_m.addActionListener(buttonlistener);
			b_gg_m.setActionCommand("b_gg_m");
			this.add( b_gg_m, c );
	
			tf_gg=new JTextField("",4);
			tf_gg.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_gg.addActionListener(buttonlistener);
			tf_gg.setActionCommand("tf_gg");
			c.gridx=9;
			c.gridy=6;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_gg, c );

			b_gg_p=new JButton("+");
			c.gridx=14;
			c.gridy=6;
			c.gridwidth=1;
			c.gridheight=1;
			b_gg_p.addActionListener(buttonlistener);
			b_gg_p.setActionCommand("b_gg_p");
			this.add( b_gg_p, c );

			c.gridx=7;
			c.gridy=7;
			c.gridwidth=1;
			c.gridheight=1;
			this.add(new JLabel("Blue:"), c );
	
			b_bg_m=new JButton("-");
			c.gridx=8;
			c.gridy=7;
			c.gridwidth=1;
			c.gridheight=1;
			b_bg_m.addActionListener(buttonlistener);
			b_bg_m.setActionCommand("b_bg_m");
			this.add( b_bg_m, c );
	
			tf_bg=new JTextField("",4);
			tf_bg.setHorizontalAlignment(SwingConstants.RIGHT);
			tf_bg.addActionListener(buttonlistener);
			tf_bg.setActionCommand("tf_bg");
			c.gridx=9;
			c.gridy=7;
			c.gridwidth=5;
			c.gridheight=1;
			this.add( tf_bg, c );

			b_bg_p=new JButton("+");
			c.gridx=14;
			c.gridy=7;
			c.gridwidth=1;
			c.gridheight=1;
			b_bg_p.addActionListener(buttonlistener);
			b_bg_p.setActionCommand("b_bg_p");
			this.add( b_bg_p, c );

			// run reads these boxes on every frame. They switch the raw-sample dots, the averaged
			// curves and the rise-time markers. Black crush adds one step to the offset found by
			// findblack.
			ch_showraw=new JCheckBox("show raw curves",true);
			c.gridx=0;
			c.gridy=9;
			c.gridwidth=4;
			c.gridheight=1;
			this.add(ch_showraw, c );
			ch_showavg=new JCheckBox("show avg curves",true);
			c.gridx=4;
			c.gridy=9;
			c.gridwidth=4;
			c.gridheight=1;
			this.add(ch_showavg, c );
			ch_showrise=new JCheckBox("show rise time",true);
			c.gridx=8;
			c.gridy=9;
			c.gridwidth=4;
			c.gridheight=1;
			this.add(ch_showrise, c );
			ch_blackcrush=new JCheckBox("black crush",false);
			c.gridx=0;
			c.gridy=10;
			c.gridwidth=4;
			c.gridheight=1;
			this.add(ch_blackcrush, c );
	
			jl_n_black_r=new JLabel("Noise on Black R:");
			jl_n_black_r.setToolTipText("Standard Deviation Sigma for noise on red component in black area");
			jl_n_black_r.setHorizontalAlignment(SwingConstants.LEFT);
			c.gridx=0;
			c.gridy=11;
			c.gridwidth=15;
			c.gridheight=1;
			this.add(jl_n_black_r, c );

			jl_n_black_g=new JLabel("Noise on Black G:");
			jl_n_black_g.setToolTipText("Standard Deviation Sigma for noise on green component in black area");
			jl_n_black_g.setHorizontalAlignment(SwingConstants.LEFT);
			c.gridx=0;
			c.gridy=12;
			c.gridwidth=15;
			c.gridheight=1;
			this.add(jl_n_black_g, c );
	
			jl_n_black_b=new JLabel("Noise on Black B:");
			jl_n_black_b.setToolTipText("Standard Deviation Sigma for noise on blue component in black area");
			jl_n_black_b.setHorizontalAlignment(SwingConstants.LEFT);
			c.gridx=0;
			c.gridy=13;
			c.gridwidth=15;
			c.gridheight=1;
			this.add(jl_n_black_b, c );
	
			jl_n_grey=new JLabel("Noise on Gray:");
			jl_n_grey.setToolTipText("Standard Deviation Sigma for noise on 50% gray component");
			jl_n_grey.setHorizontalAlignment(SwingConstants.LEFT);
			c.gridx=0;
			c.gridy=14;
			c.gridwidth=15;
			c.gridheight=1;
			this.add(jl_n_grey, c );
	
			// These labels show images as icons: labelg the gradient plot, labelpix the waveform
			// plot, labelhpos the sync-position plot. updateGrabParams sets them, and run sizes
			// labelg to w x 256.
			labelg = new JLabel();
			c.gridx=0;
			c.gridy=15;
			c.gridwidth=16;
			c.gridheight=1;
			this.add(labelg, c );
			labelpix = new JLabel();
			c.gridx=0;
			c.gridy=16;
			c.gridwidth=16;
			c.gridheight=1;
			this.add(labelpix, c );
			labelhpos = new JLabel();
			c.gridx=0;
			c.gridy=17;
			c.gridwidth=16;
			c.gridheight=1;
			this.add(labelhpos, c );
			// Spans 12 rows in the rightmost column. run fills it each pass with the HTML text
			// from Mode.show.
			jl_modeinfo=new JLabel("ModeInfo");
			jl_modeinfo.setToolTipText("Mode Timings according to CVT standard");
			jl_modeinfo.setHorizontalAlignment(SwingConstants.LEFT);
			c.gridx=15;
			c.gridy=0;
			c.gridwidth=1;
			c.gridheight=12;
			jl_modeinfo.setFont(new Font("Courier New", Font.BOLD, 14));
			this.add(jl_modeinfo, c );
	
			c.gridx=0;
			c.gridy=18;
			c.gridwidth=16;
			c.gridheight=1;
			this.add(new JLabel( "by Jane Doe 2016 http:/vga-tools.example  (build "+builddate+")" ), c );
		
			// These arrow-key actions change only pixeloffset. getDetuned brings negative values
			// back into range when it draws.
			Action ac_left = new AbstractAction(){
	      		private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e){
			    	pixeloffset--;
			  	}
			};
	
			Action ac_right = new AbstractAction(){
	      		private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e){
					pixeloffset++;
				}
			};
	
			JPanel content = (JPanel) getContentPane();
	
			// Bound with WHEN_IN_FOCUSED_WINDOW, so the arrows work whichever control in this
			// window has focus.
			InputMap im = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			KeyStroke ks = KeyStroke.getKeyStroke("RIGHT");
			im.put(ks, "ac_right");
			content.getActionMap().put("ac_right",ac_right);
			ks = KeyStroke.getKeyStroke("LEFT");
			im.put(ks, "ac_left");
			content.getActionMap().put("ac_left",ac_left);
	
			// Closing the control window ends the whole program, like closing the viewer.
			addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				}
			);
		}
		/**
		 * Copies the latest noise figures and images into the labels. Call it after run has
		 * computed noise_b and noise_g and drawn ipixel, ihpos and igradient for the frame.
		 */
		void updateGrabParams(){
			NumberFormat nf=NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			// Three integer digits are forced. For example, a minimum of 7 shows as "007" and a
			// deviation of 2.5 as "002.50". The grey line then switches to three fraction digits.
			nf.setMaximumIntegerDigits(3);
			nf.setMinimumIntegerDigits(3);
			NumberFormat nfi=NumberFormat.getInstance();
			nfi.setMaximumFractionDigits(0);
			nfi.setMaximumIntegerDigits(3);
			nfi.setMinimumIntegerDigits(3);
			jl_n_black_r.setText("Black Level R: Min: "+nfi.format(noise_b[0][0])+" Max: "+nfi.format(noise_b[1][0])+" StdDev: "+nf.format(noise_b[2][0]));
			jl_n_black_g.setText("Black Level G: Min: "+nfi.format(noise_b[0][1])+" Max: "+nfi.format(noise_b[1][1])+" StdDev: "+nf.format(noise_b[2][1]));
			jl_n_black_b.setText("Black Level B: Min: "+nfi.format(noise_b[0][2])+" Max: "+nfi.format(noise_b[1][2])+" StdDev: "+nf.format(noise_b[2][2]));
			nf.setMaximumFractionDigits(3);
			nf.setMinimumFractionDigits(3);
			jl_n_grey.setText("Grey Noise StdDev -> R: "+nf.format(noise_g[0])+" G: "+nf.format(noise_g[1])+" B: "+nf.format(noise_g[2]));
			labelpix.setIcon(new ImageIcon(ipixel));
			labelg.setIcon(new ImageIcon(igradient));
			labelhpos.setIcon(new ImageIcon(ihpos));
		}
	}

	/**
	 * Builds and shows the viewer, binds the arrow keys to the control window's buttons, and then
	 * runs the frame loop itself. The constructor therefore returns only when that loop ends.
	 */
	public VGAGrabber(String t){
		title=t;
		label = new JLabel("",JLabel.CENTER);
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			}
		);
	
		// The viewer is visible before any frame arrives. run later puts each frame into label and
		// calls pack again.
		setTitle(title);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(label, BorderLayout.NORTH);
		pack();
		setVisible(true);

		Action ac_hori_p = new AbstractAction(){
      		private static final long serialVersionUID = 1L;

			@Override
      		public void actionPerformed(ActionEvent e){
	    		// The viewer's arrow keys press the shift buttons. gpframe exists only once a mode
	    		// has been detected; before that a key does nothing.
	    		if(gpframe != null) { gpframe.b_hori_p.doClick(); }
	  		}
		};
		Action ac_hori_m = new AbstractAction(){
      		private static final long serialVersionUID = 1L;

			@Override
      		public void actionPerformed(ActionEvent e){
	    		if(gpframe != null) { gpframe.b_hori_m.doClick(); }
	  		}
		};
		Action ac_verti_p = new AbstractAction(){
      		private static final long serialVersionUID = 1L;

			@Override
      		public void actionPerformed(ActionEvent e){
	    		if(gpframe != null) { gpframe.b_verti_p.doClick(); }
	  		}
		};
		Action ac_verti_m = new AbstractAction(){
      		private static final long serialVersionUID = 1L;

			@Override
      		public void actionPerformed(ActionEvent e){
	    		if(gpframe != null) { gpframe.b_verti_m.doClick(); }
	  		}
		};
		

		JPanel content = (JPanel) getContentPane();

		// UP and DOWN map to the vertical + and - buttons, LEFT and RIGHT to the horizontal ones.
		// All of them go through doClick, so they take the same locked listener path as a mouse
		// press.
		InputMap im = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke ks = KeyStroke.getKeyStroke("RIGHT");
		im.put(ks, "ac_hori_p");
		content.getActionMap().put("ac_hori_p",ac_hori_p);
		ks = KeyStroke.getKeyStroke("LEFT");
		im.put(ks, "ac_hori_m");
		content.getActionMap().put("ac_hori_m",ac_hori_m);
		ks = KeyStroke.getKeyStroke("UP");
		im.put(ks, "ac_verti_p");
		content.getActionMap().put("ac_verti_p",ac_verti_p);
		ks = KeyStroke.getKeyStroke("DOWN");
		im.put(ks, "ac_verti_m");
		content.getActionMap().put("ac_verti_m",ac_verti_m);
	
		// run() returns only when the grabber fails, and the constructor does not finish before.
		// The loop runs on the thread that creates the viewer.
		run();
	}
  
	/**
	 * pixels must be row-major with at least width*height entries. TYPE_INT_RGB ignores the top
	 * byte of each value.
	 */
	public static Image getImageFromArray(int[] pixels, int width, int height) {
	    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    image.setRGB(0, 0, width, height, pixels, 0, width);
	    return image;
	}

	/**
	 * Returns 1 with rf, w, h, r, g and b filled from a new RGB24 raw frame. Returns 0 if the grab
	 * throws or gives null, and in that case the arrays keep their previous contents.
	 */
	private int getrgbframe() {
		try {
			rf=grabber.grabRawFrame(PixelFormat.RGB24, false );
		} catch (IOException e) {
			return 0;
		}
		if(rf==null) { return 0;}	
		byte[] rawbuffer=rf.getPixelBuffer();
		w=rf.getWidth();
		h=rf.getHeight();
	  
		// Fresh arrays on every frame, so a change of frame size never leaves stale dimensions.
		r = new int[w][h];
		g = new int[w][h];
		b = new int[w][h];

		for (int x = 0; x < w; x++) {
		    for (int y = 0; y < h; y++) {
				// The buffer is row-major with three bytes per pixel in R, G, B order. For w=640,
				// pixel (2,1) starts at 3*(2+640)=1926. The mask 0xFF turns the signed byte into 0
				// to 255.
				r[x][y]=rawbuffer[3*(x+(y*w))] & 0xFF;
		    }
		}
		for (int x = 0; x < w; x++) {
		    for (int y = 0; y < h; y++) {
				g[x][y]=rawbuffer[3*(x+(y*w))+1] & 0xFF;
		    }
		}
		for (int x = 0; x < w; x++) {
		    for (int y = 0; y < h; y++) {
				b[x][y]=rawbuffer[3*(x+(y*w))+2] & 0xFF;
		    }
		}
		return 1;
	}
      
  	/**
  	 * Computes mode timings from width, height and refresh with the CVT formula. The results are
  	 * stored in fields, and show turns them into HTML for the control window. run builds one Mode
  	 * for display and, for interlaced input, a second of type 3 for the adjusted vertical values.
  	 */
  	class Mode {
  		int HDisplay;/* horiz timing */
  		int VDisplay;/* vertical timing */
  		int VTotal;
  		int HTotal;
  		int HSyncEnd;
  		int HSyncStart;
  		int VSyncEnd;
  		int VSyncStart;
  		double HSync;/*hsync in khz */
  		double VFieldRateEst;
  		double VFieldRate;
  		double VFrameRate;
  		double PixelClock; /*in hz */
  		double HPeriodEst;
  		double HPeriod;
  		double IdealDutyCycle;
  		int HBlankPixels;
  		double H_Total;
  		double HFreq;
  		boolean isInterlaced;
  	  
	  	/**
	  	 * Reduced chooses the reduced-blanking branch, Interlaced halves the vertical active lines
	  	 * and doubles the field rate, and type changes the minimum porches. The CVT_* locals are
	  	 * fixed constants of the formula.
	  	 */
	  	Mode(int _HDisplay, int _VDisplay, double _VRefresh, boolean Reduced, boolean Interlaced, int type) { 
      
	    	double CVT_M_FACTOR=600;
	    	double CVT_C_FACTOR=40;
	    	double CVT_K_FACTOR=128;
	    	double CVT_J_FACTOR=20;
	    	double CVT_M_PRIME=300;
	    	double CVT_C_PRIME=30;
	    	double CVT_MARGIN_PERCENTAGE=1.8;
	    	int CVT_H_GRANULARITY=8;
	    	int CVT_MIN_V_BPORCH=6;
	    	int CVT_CLOCK_STEP=250;
	    	boolean Margins=false;
	    	int VSync=-1;
	    	int CVT_MIN_V_PORCH=3;
	    	int CVT_MIN_H_PORCH=3;
	    	// Type 0 uses a porch of 3, or a vertical porch of 4 when interlaced. Type 1 uses a
	    	// horizontal porch of 1. Type 3 uses porch 3 and vertical porch 4. Any other type
	    	// keeps the defaults above.
	    	switch (type){
		    	case 0: //CVT
	    			CVT_MIN_H_PORCH=3;
	    			if(Interlaced){
	    				CVT_MIN_V_PORCH=4;
	      			}		  
       				break;

      			case 1:
	    			CVT_MIN_H_PORCH=1;
       				break;

      			case 3: //Epiphan
	    			CVT_MIN_H_PORCH=3;
	    			CVT_MIN_V_PORCH=4;
		  			break;
	    	}
      
	    	HDisplay=_HDisplay;
	    	VDisplay=_VDisplay;
	    	double VFieldRateReq;
	    	// Example: an interlaced request at 60 Hz gives a field rate of 120.
	    	if(Interlaced){
	    		VFieldRateReq=_VRefresh*2;
    		} else {
	    		VFieldRateReq=_VRefresh;
	    	}
	    	int HDisplayRnd;
	    	int VDisplayRnd;
	    	int HMargin;
	    	int VMargin;
	    	double Interlace;
	    	int VSyncAndBackPorch;
	    	int VBackPorch;
  
	    	// Rounds down to a multiple of 8. For example, 1366 becomes 1360.
	    	HDisplayRnd = _HDisplay - (_HDisplay % CVT_H_GRANULARITY);
	    	if (Margins) {
	    		HMargin = (int) (HDisplayRnd * CVT_MARGIN_PERCENTAGE / 100);
	    		HMargin = HMargin - (HMargin % CVT_H_GRANULARITY);
	    	} else {
	    		HMargin = 0;
	    	}

	    	HDisplay = HDisplayRnd + 2 * HMargin;
	    				  
	    	if (Interlaced) {
	    		VDisplayRnd = _VDisplay/ 2;
	    	} else {
	    		VDisplayRnd = _VDisplay;
	    	}
	    				
	    	if (Margins) {
	    		VMargin = (int) (VDisplayRnd * CVT_MARGIN_PERCENTAGE / 100);
	    	} else {
	    		VMargin = 0;
	    	}
	    				
	    	VDisplay = _VDisplay + 2 * VMargin;
	    				
	    	if (Interlaced) {
	    		Interlace = 0.5;
	    	} else {
	    		Interlace = 0.0;
	    	}
	    				
	    	// Sync width depends on the aspect ratio, tested in this order: 4:3 gives 4, 16:9
	    	// gives 5, 16:10 gives 6, 5:4 and 15:9 give 7, anything else 10. Example: 480 is
	    	// divisible by 3 and 480*4/3=640, so 640x480 gets 4. 1920x1080 fails the 4:3 test and
	    	// passes 16:9, giving 5.
	    	if (VSync < 0){
	    		if ((_VDisplay % 3) == 0 && (_VDisplay * 4 / 3) == _HDisplay) {
	    			VSync = 4; /* 4:3	*/
	    		} else if ((_VDisplay % 9) == 0 && (_VDisplay * 16 / 9) == _HDisplay) {
	    			VSync = 5; /* 16:9	*/
	    		} else if ((_VDisplay % 10) == 0 && (_VDisplay * 16 / 10) == _HDisplay){
	    			VSync = 6; /* 16:10	*/
	    		} else if ((_VDisplay % 4) == 0 && (_VDisplay * 5 / 4) == _HDisplay){
	    			VSync = 7; /* 5:4 */
	    		} else if ((_VDisplay % 9) == 0 && (_VDisplay * 15 / 9) == _HDisplay) {
	    			VSync = 7; /* 15:9 */
	    		} else {
	    			VSync = 10; /* custom */
	    		}
	    	}
	    	double _VTotal;
	    				
	    	if (!Reduced) { //Standard CVT 
        		/* minimum time of vertical sync and back porch in microseconds */
	    		double CVT_MIN_VSYNC_BP=550.000;
	    		int CVT_HSYNC_PERCENTAGE=8;
	    		// Estimated line period in microseconds: the field time minus the minimum
	    		// sync-plus-back-porch time, divided by the line count. Example for 640x480 at 60:
	    		// (1/60 - 0.00055) / (480+3) * 1e6 ≈ 33.37 µs.
	    		HPeriodEst = ((1.0 / VFieldRateReq) - CVT_MIN_VSYNC_BP / 1000000.0)
	    	      / (VDisplayRnd + 2 * VMargin + CVT_MIN_H_PORCH + Interlace) * 1000000.0;
	    				  
	    		// Lines needed to cover 550 µs, rounded up. At 33.37 µs that is (int)16.48+1 = 17.
	    		// The check below raises this to at least porch plus sync, which is 7 lines for
	    		// 640x480.
	    		VBackPorch = (int) (CVT_MIN_VSYNC_BP / HPeriodEst) + 1;
	    	      				
	    		/* correction of vertical blanking period */	
        		if (VBackPorch < CVT_MIN_V_PORCH + VSync) {
	    			VSyncAndBackPorch = CVT_MIN_V_PORCH + VSync;
	    		} else {
	    			VSyncAndBackPorch = (int) (CVT_MIN_VSYNC_BP / HPeriodEst) + 1;
	    		}
	    				
	    		VBackPorch = VSyncAndBackPorch - VSync;
	    		// Example for 640x480: 480 + 17 + 0 + 3 gives 500 total lines.
	    		_VTotal = (VDisplayRnd + 2 * VMargin + VSyncAndBackPorch + Interlace + CVT_MIN_V_PORCH);
        		// Type 3 adds one line to the total. run uses this Mode only for the extra
        		// vertical line shown for interlaced input.
        		if (type==3) _VTotal=_VTotal+1; //Epiphan Interlaced Hack
		      	    				
	    	  /* ideal duty cycle, at least 20% */
	    		double DutyCycle=CVT_C_PRIME - ((CVT_M_PRIME * HPeriodEst) / 1000.0);
	    				
	    		// Example for 640x480: 30 - 300*33.37/1000 ≈ 19.99, which the clamp raises to 20.
	    		if( DutyCycle < 20.0 ) { DutyCycle=20.0; }
	    				
	    		// A 20% duty cycle means blanking is 20/80 of the active width. For 640 that is
	    		// 160 pixels. The next line rounds down to a multiple of 16, so 160 stays, and
	    		// HTotal is 800.
	    		int HBlank=(int)(HDisplay * DutyCycle /(100.000 - DutyCycle)); 
        		
	    		HBlank -= (HBlank % (2*CVT_H_GRANULARITY));
           		HTotal=HDisplay+HBlank;
	    				
	    		HSyncEnd=HDisplay+(HBlank/2);
           		// Sync ends halfway through blanking (720 for 640x480) and lasts 8% of HTotal
           		// (64), so it starts at 656. The next line rounds that to the nearest multiple of
           		// 8.
           		HSyncStart=HSyncEnd-((HTotal*CVT_HSYNC_PERCENTAGE)/100);
	    		HSyncStart=(int)Math.round((double)HSyncStart/(double)CVT_H_GRANULARITY)*CVT_H_GRANULARITY;
	    				
	    		   	VSyncStart=VDisplay+CVT_MIN_V_PORCH;
	    				
	    		VSyncEnd=VSyncStart+VSync;
	    	} else {
	   			/* Standard Reduced BLANKING */
	   			int CVT_RB_MIN_VBLANK=460;
	   			int CVT_RB_H_SYNC=32;
	   			int CVT_RB_H_BLANK=160;
	   			int CVT_RB_VFPORCH=3;
	    		// Reduced blanking uses a fixed 460 µs vertical blank, 160 pixels of horizontal
	    		// blank and 32 of sync. VBILines is at least front porch + sync + 6 lines.
	    		HPeriodEst = ((1000000.0 / VFieldRateReq) - CVT_RB_MIN_VBLANK) / (VDisplayRnd + 2 * VMargin);
	    		int VBILines = (int) Math.round(CVT_RB_MIN_VBLANK / HPeriodEst);         			
	    		if(VBILines < CVT_RB_VFPORCH + VSync + CVT_MIN_V_BPORCH) { VBILines = CVT_RB_VFPORCH + VSync + CVT_MIN_V_BPORCH; }
	    				_VTotal = (VDisplayRnd + 2 * VMargin + Interlace + VBILines);
	    				HTotal = HDisplay + CVT_RB_H_BLANK;
	    				HSyncEnd=HDisplay+CVT_RB_H_BLANK/2;
	    				HSyncStart=HSyncEnd-CVT_RB_H_SYNC;
	    				VSyncStart=VDisplay+CVT_RB_VFPORCH;
	    				VSyncEnd = VSyncStart + VSync;
			}
			// Example for 640x480: an HSync of 1000/33.37 ≈ 29.97 kHz and a field rate of
			// 29969/500 ≈ 59.94 Hz.
			HSync=1000/HPeriodEst;
			VFieldRateEst=(1000000/HPeriodEst)/_VTotal;
		    // Scales the line period so that the field rate lands exactly on the requested value.
		    // 33.37 * 59.94 / 60 gives about 33.34 µs for 640x480.
		    HPeriod = HPeriodEst * VFieldRateEst / VFieldRateReq;
		    VFieldRate = (1000000.0 / HPeriod) / _VTotal;
		    if(Interlaced) {
		    	VFrameRate = VFieldRate / 2;
		    } else {
		    	VFrameRate = VFieldRate;
		    }
		    IdealDutyCycle = CVT_C_PRIME - ((CVT_M_PRIME * HPeriod) / 1000.0);
		    // Blanking is recomputed from the final period and rounded to the nearest multiple of
		    // 16. For 640x480 the duty cycle is about 20.0, so 160 pixels and H_Total is 800.
		    HBlankPixels = (int) Math.round((HDisplay * IdealDutyCycle / (100.0 - IdealDutyCycle) / (2 * CVT_H_GRANULARITY))) * 2 * CVT_H_GRANULARITY;
		    H_Total = HDisplay + HBlankPixels;

		    // Example: 800 / 33.34 µs ≈ 24.0 MHz. run uses this value for the time scale of the
		    // waveform plot.
		    PixelClock = H_Total / HPeriod * 1000000.0;
		    HFreq = 1000.0 / HPeriod; // kHz;
		    if(Interlaced) {
		    	// For interlaced modes the stored total covers both fields, so the field total is
		    	// doubled.
		    	VTotal=(int)(_VTotal * 2);
		    } else {
		    	VTotal=(int) _VTotal;
		    }
		    isInterlaced=Interlaced;
      	}

  		/**
  		 * Builds the HTML for jl_modeinfo. It reads gpframe.gp_read, so it may only be called once
  		 * the control window exists and has read parameters. run checks gp_read for null before
  		 * calling it.
  		 */
  		String show() {
  			NumberFormat nf = NumberFormat.getInstance();
  			nf.setMaximumFractionDigits( 2 );
  			String s="<html>";
  			s+="Mode Timings (CVT)<br><br>";
  			if(isInterlaced) {
  				s+=""+HDisplay+"x"+VDisplay+" @ "+nf.format(VFrameRate)+" Hz interlaced"+"<br>";
  				s+="("+HDisplay+"x"+(VDisplay/2)+" @ "+nf.format(VFieldRate)+" Hz)"+"<br>";
  			} else {
  				s+=""+HDisplay+"x"+VDisplay+" @ "+nf.format(VFrameRate)+" Hz"+"<br>";
  			}
  			s+="Total Pixels: "+HTotal+"x"+VTotal+"<br>";
  			s+="Horizontal Period: "+nf.format(HPeriod)+" \u00B5s"+"<br>";
  			s+="Hsync Clock: "+nf.format(HSync)+" kHz"+"<br>";
  			s+="Pixel Clock: "+nf.format(PixelClock/1000000)+" MHz"+"<br>";
  			s+="HSync: Start / End: "+HSyncStart+" / "+HSyncEnd+"<br>";
  			s+="VSync: Start / End: "+VSyncStart+" / "+VSyncEnd+"<br>";
  			s+="Horizontal: Front Porch / Sync / Back Porch: "+(HSyncStart-HDisplay)+" / "+(HSyncEnd-HSyncStart)+" / "+(HTotal-HSyncEnd)+"<br>";
  			s+="Vertical&nbsp : Front Porch / Sync / Back Porch: "+(VSyncStart-VDisplay)+" / "+(VSyncEnd-VSyncStart)+" / "+(VTotal-VSyncEnd)+"<br>";
  			s+="Adjusted Values for Custom Mode: <br>";
  			// The current hshift moves pixels from the front porch to the back porch. Example: a
  			// front porch of 16 with hshift 4 shows 12, and the back porch grows by 4. vshift is
  			// added to both vertical porches.
  			s+="Horizontal: Front Porch / Sync / Back Porch: "+(HSyncStart-HDisplay -gpframe.gp_read.hshift )+" / "+(HSyncEnd-HSyncStart)+" / "+(HTotal-HSyncEnd + gpframe.gp_read.hshift)+"<br>";
  			s+="Vertical&nbsp : Front Porch / Sync / Back Porch: "+(VSyncStart-VDisplay + gpframe.gp_read.vshift)+" / "+(VSyncEnd-VSyncStart)+" / "+(VTotal-VSyncEnd + gpframe.gp_read.vshift)+"<br>";
  			return s;
  		}
	}
 
	/**
	 * One step of horizontal alignment, using the red channel of the middle scanline. It moves
	 * hshift by one step toward the side where a bright edge is missing, and ends the stage when
	 * both edges are seen, when neither is, or when the step direction reverses. runphase 0 ends
	 * by starting vertical alignment. runphase 1 ends the whole alignment.
	 */
	private void halign_step( double thresh, int runphase) {
		int[] line=new int[w];
		int p1=-1,p2=-1;
		// The thresh from getLinethreshold was computed from this same middle row.
		for(int x=0; x<w; x++) { line[x]=r[x][h/2]; }
		// p1 is the first bright column in the left half, and p2 the last bright column found
		// scanning down from the right edge to just past the middle. Either stays -1 if none is
		// found.
		for(int x=0; x< w/2 && p1 < 0 ; x++) { if(line[x]>thresh) { p1=x; } }
		for(int x=w-1; x> w/2 && p2 < 0 ; x--) { if(line[x]>thresh) { p2=x; } }
		// Only one edge, or neither, is above threshold.
		if( p1<0 || p2<0 ) {
    		if( p1 > -1 ) {
    			// Only the left edge is present. If the last step went the other way (-1), the
    			// edge was crossed, and the stage ends here rather than oscillating. Otherwise
    			// hshift goes up by one, and the change is sent on the next pass.
    			if( (oldshift !=0) && (oldshift != 1) ) {
    				if( runphase==0 ) {
    					doyalign=true;
    					oldshift=0;
    				} else {
    					hvhaligned=true;
    					hwarn=true;
    				}
    			} else {
    				gpframe.gp_read.hshift+=1;
    				oldshift=1;
    			}
    		}
    		// This mirrors the left-edge case, stepping hshift down and recording -1.
    		if( p2 >-1 ) {
    			if( (oldshift !=0) && (oldshift != -1) ) {
    				if( runphase==0 ) {
    					doyalign=true;
    					oldshift=0;
    				} else {
    					hvhaligned=true;
    					hwarn=true;
    				}
    			} else {
    				gpframe.gp_read.hshift-=1;
    				oldshift=-1;
    			}
    		}
    		// p1 + p2 < -1 holds only when both are -1, meaning there is no bright pixel at either
    		// side. The stage ends, and hwarn is set if this is the second pass.
    		if ( p1 + p2 < -1) {
    			if(runphase==0) {
    				doyalign=true;
    			} else {
    				hvhaligned=true;
    				hwarn=true;
    			}
    		}
    	}
    	// Both edges are present, so the image fits horizontally and the stage ends.
    	if( p1 >= 0 && p2 >= 0  ) {
    		if(runphase==0) {
    			doyalign=true;
    		} else {
    			hvhaligned=true;
    		}
    	}
  	}

  	/**
  	 * Returns a level 80% of the way from the darkest to the brightest red value on the middle
  	 * scanline. Example: min 10 and max 210 give 10 + 200*0.8 = 170.
  	 */
  	double getLinethreshold() {
		int[] line=new int[w];
		int max=0;
		int min=255;
		for(int x=0; x<w; x++) {
			line[x]=r[x][h/2];
			if(max < line[x]) { max=line[x]; }
			if(min > line[x]) { min=line[x]; }
		}
		double thresh=min+(max-min)*0.8;
		return thresh;
	}
  	/**
  	 * Moves through the alignment stages by one step per call, with one call per frame. There is a
  	 * horizontal pass, then a vertical pass on the middle column, then a second horizontal pass.
  	 * The stages use hvaligned, doyalign and hvhaligned, and run then continues with black and
  	 * white levels once hvhaligned is set.
  	 */
  	private void alignImage() {
  		double thresh=0;
		int p1;
		int p2;
		thresh=getLinethreshold();
		if(!hvhaligned ) {
	      	// The first call after start only counts. Alignment begins on the following frame.
	      	if(status==0) {
	        	status++;
	      	} else {
	        	if( !hvaligned ) {
	          		if( !doyalign ) {
	            		halign_step( thresh, 0 );
	          		}
	          		if( doyalign ) {
	            		int[] line=new int[h];
	            		p1=-1; p2=-1;
	            		// The vertical search uses the red middle column. p1 is the first bright
	            		// row in the top half. p2 is the last bright row found scanning up from
	            		// the bottom, but only within the bottom 5% of rows.
	            		for(int y=0; y<h; y ++) { line[y]=r[w/2][y]; }
	            		for(int y=0; y< h/2 && p1 < 0 ; y ++) { if(line[y]>thresh) { p1=y; } }
	            		for(int y=h-1; y> h*0.95 && p2 < 0 ; y --) { if(line[y]>thresh) { p2=y; } }
	            		// Neither edge is present, so alignment moves to the second horizontal
	            		// pass with a warning. If both are present it moves on without one.
	            		// Otherwise vshift steps by one toward the missing edge.
	            		if ( p1 + p2 < -1) {
	            			oldshift=0;
	            			hvaligned=true;
	            			vwarn=true;
	            		} else if( (p1 >=0) && (p2 >=0) ) {
	              			oldshift=0;
	              			hvaligned=true;
	            		} else {
	              			if(p1 >-1){
	                			gpframe.gp_read.vshift+=1;
	              			} else {
	                			gpframe.gp_read.vshift-=1;
	              			}
	              		}
	          		}
	        	} else { // Haligned 2nd time
	          		// The second horizontal pass runs once vertical alignment is done, and ends
	          		// with hvhaligned set.
	          		halign_step( thresh, 1);
	        	}
	      	}
	    }
  	}

    /**
     * Averages red over rows 36% to 58% of the height, skipping 5 columns at each side. While the
     * average is above limit, offset_r goes up one step per frame. Once it is at or below limit,
     * the pass's flag is set and the red offset is copied to green and blue.
     */
    private void findblack(double limit, int pass ){
    	int sumint=0;
    	double pixelavg=0;
    	int p1=0;
    	for(int x=5; x<w-5; x++) {
    		for(int y=(int)(h*0.36); y<h*0.58; y++) {
    			sumint+=r[x][y];
    			p1++;
    		}
    	}
    	pixelavg=((double)sumint)/(double)p1;
    	System.out.println("pavg:"+pixelavg+" limit:"+limit+" offs:"+gpframe.gp_read.offset_r);
    	// Example: with limit 1.0, an average of 3.2 raises offset_r by one, and an average of 0.8
    	// ends the search.
    	if( pixelavg > limit ) {
    		gpframe.gp_read.offset_r+=1;
    	} else {
    		switch(pass) {
    			case 0:
    				foundblack=true; 
    				break;
    			case 1:
    				foundblack2=true;
    				break;
    		}
        	// With black crush checked, the offset goes one step past the first value that met the
        	// limit.
        	if( gpframe.ch_blackcrush.isSelected() ) { gpframe.gp_read.offset_r++; }
    		gpframe.gp_read.offset_g=gpframe.gp_read.offset_r;
    		gpframe.gp_read.offset_b=gpframe.gp_read.offset_r;
    	}
    }

    /**
     * Raises each channel's gain one step per frame while the channel's average over a fixed upper
     * region (58.1% to 75% of the width, 11% to 34% of the height) drops by less than treshold
     * from the last stored average. foundwhite is set only when all three channels stop in the
     * same frame, and then each gain is stepped back by one.
     */
    private void findwhite( double treshold ){
    	int sumintb=0;
    	int sumintg=0;
    	int sumintr=0;
    	double intb, intg, intr;
    	boolean whiteb=false;
    	boolean whiteg=false;
    	boolean whiter=false;
    	int p1=0;
    	for (int x = (int)(w * 0.581); x < w*0.750; x++) {
    		for (int y = (int)(h * 0.11); y < h*0.34 ; y++) {
    			sumintr += r[x][y];
    			sumintg += g[x][y];
    			sumintb += b[x][y];
    			p1++;
    		}
    	}
    	intr=((double)sumintr)/(double)p1;
    	// On the first call the baseline equals the current average. The difference is then 0, so
    	// every channel starts by raising its gain.
    	if( whitestart2 ) { oldintr=intr; }
    	// Example with treshold 0.5: a stored 200.0 and a current 199.8 differ by 0.2, so the gain
    	// is raised and 199.8 is stored. A current 199.2 against 200.0 differs by 0.8, so the
    	// channel is marked done.
    	if((oldintr-intr)<treshold ) {
    		gpframe.gp_read.gain_r+=1;
    		oldintr=(double)sumintr/(double)p1;
    	} else {
    		whiter=true;
    	}
    	intg=((double)sumintg)/(double)p1;
    	if( whitestart2 ) { oldintg=intg; }
    	if((oldintg-intg)<treshold ) {
    		gpframe.gp_read.gain_g+=1;
    		oldintg=(double)sumintg/(double)p1;
    	} else {
    		whiteg=true;
    	}
    	intb=((double)sumintb)/(double)p1;
    	if( whitestart2 ) { oldintb=intb; }
    	if((oldintb-intb)<treshold ) {
    		gpframe.gp_read.gain_b+=1;
    		oldintb=(double)sumintb/(double)p1;
    	} else {
    		whiteb=true;
    	}
    	// Undoes the last step on all three channels.
    	if ( whiteb && whiteg && whiter ) {
    		gpframe.gp_read.gain_r-=1;
    		gpframe.gp_read.gain_g-=1;
    		gpframe.gp_read.gain_b-=1;
    		foundwhite=true;
    	}
    	whitestart2 = false;
    }

    /**
     * Records, for the current phase, the mean R+G+B of even and of odd columns over rows 61% to
     * 80% of the height. It then advances the phase by one per frame. After phase 31 it picks the
     * phase where the two means differ most and sets bphase.
     */
    private void findphase(){
    	int p1=0;
    	int p2=0;
    	int sumint=0;
    	int sumint1=0;
    	for (int x = 0; x < w; x++) {
    		for (int y = (int)(h * 0.61); y < h*0.8 ; y ++) {
    			// vmin takes the even columns and vmax the odd columns, whichever is brighter.
    			if (x%2 == 0){
	    			p1++;
	    			sumint=sumint+r[x][y]+g[x][y]+b[x][y];
    			} else {
	    			p2++;
	    			sumint1=sumint1+r[x][y]+g[x][y]+b[x][y];
    			}
    		}
    	}
    	vmin[gpframe.gp_read.phase]=(double)sumint/(double)p1;
    	vmax[gpframe.gp_read.phase]=(double)sumint1/(double)p2;
    	// The arrays are written before the phase is advanced, so each entry matches the phase
    	// whose effect is on screen in this frame.
    	if ((gpframe.gp_read.phase) < 31 ) {
    		gpframe.gp_read.phase++;
   		} else {
   			// Picks the first phase with the largest |even - odd| difference. If every difference
   			// is 0, p1 stays -1 and the phase is left at 31.
   			for ( int x = 0  ; x < vmin.length; x ++) {
   				vdif[x]=Math.abs(vmin[x]-vmax[x]);
   			}
   			oldint=0;
   			p1=-1;
   			for ( int x = 0  ; x < vdif.length; x++ ){
   				if ( vdif[x] > oldint ) {
   					oldint=vdif[x];
   					p1=x;
   				}
   			}
   			if( p1>-1 ) { gpframe.gp_read.phase = p1; }
   			bphase = true;
   		}				
   	}

    /**
     * Returns the second derivatives of a cubic spline through the points (x[i], y[i]). x must be
     * strictly increasing and have at least two entries. yp0 and ypn are end slopes, and a value
     * above 0.99e30 selects a zero second derivative at that end, which run uses at both ends.
     */
    double[] spline( double []x, double [] y, double yp0, double ypn ){
      	int NMAX=x.length;
      	double [] u=new double [NMAX];
      	double [] y2=new double [NMAX];
      	// A natural end sets y2 and u to 0. A given slope yp0 feeds the first row of the
      	// tridiagonal system instead.
      	if (yp0 > 0.99e30) {
      		y2[0]=0;
      		u[0]=0;
      	} else {
      		y2[0]=-0.5;
      		u[0]=(3.0/(x[1]-x[0]))*((y[1]-y[0])/(x[1]-x[0])-yp0);
      	}
      	// Forward elimination of the tridiagonal system. u keeps the right-hand side, and y2 keeps
      	// the decomposition factors until the back substitution below.
      	for(int i=1; i< NMAX-1;i++) {
      		double sig=(x[i]-x[i-1])/(x[i+1]-x[i-1]);
       		double p=sig*y2[i-1]+2.0;
      		y2[i]=(sig-1.0)/p;                     
      		u[i]=(6.0*((y[i+1]-y[i])/(x[i+1]-x[i])-(y[i]-y[i-1])/(x[i]-x[i-1]))/(x[i+1]-x[i-1])-sig*u[i-1])/p;
      	}
      	double qn;
      	double un;
      	if (ypn > 0.99e30) {
      		qn=0;
      		un=0;
      	} else {
      		qn=0.5;
      		un=(3.0/(x[NMAX-1]-x[NMAX-2]))*(ypn-(y[NMAX-1]-y[NMAX-2])/(x[NMAX-1]-x[NMAX-2]));
      	}
      	y2[NMAX-1]=(un-qn*u[NMAX-2])/(qn*y2[NMAX-2]+1.0);
      	// Back substitution, from the last point down to the first, turns y2 into the second
      	// derivatives.
      	for (int k=NMAX-2; k>-1; k--) {
      		y2[k]=y2[k]*y2[k+1]+u[k];
      	}
      	return y2;
    }

    /**
     * Evaluates at x the spline defined by xa, ya and the y2a returned by spline. A value of x
     * outside xa is evaluated on the first or last interval, so it extends that cubic.
     */
    double splint( double[] xa, double[] ya, double[] y2a, double x) {
      int n=xa.length;
      double h;
      double y;
      double b;
      double a;
      int klo=0;
      int khi=n-1;
      // Bisection finds the interval xa[klo] <= x < xa[khi] in about log2(n) steps.
      while (khi-klo > 1) {
        int k=(khi+klo)/2;
        if (xa[k] > x) {
          khi=k;
        } else{
          klo=k;
        }
      }
      h=xa[khi]-xa[klo];
      if (h == 0 ) {
        System.out.println("Bad xa input in splint, xa must be distinct.");
      }
      a=(xa[khi]-x)/h;
      b=(x-xa[klo])/h;
      // a and b are the linear weights, which sum to 1. The cubic terms vanish at both ends of the
      // interval, so the result passes through ya[klo] and ya[khi].
      y=a*ya[klo]+b*ya[khi]+((a*a*a-a)*y2a[klo]+(b*b*b-b)*y2a[khi])*(h*h)/6.0;
      return y;
    }

	/**
	 * Result of getDetuned for one scanline or band. hpos is -1 when there is no match. pixelcurve
	 * and pixelcurvex are set only when inThreshold is true.
	 */
	class resDetuned {
		double hpos;
		boolean inThreshold;
		double [][] pixelcurve;
		double [] pixelcurvex;
	}
    
  	/**
  	 * curves holds one row per column pair: values 0 to 2 are 255 minus the odd column's R, G, B,
  	 * and values 3 to 5 the same for the even column. The method finds, per channel, the first two
  	 * points where the odd and even curves cross. With drawl, it only marks those points on the
  	 * gradient image. Otherwise it cuts one red crossing-to-crossing span, checks its levels
  	 * against threshold, and may plot the raw samples on g.
  	 */
  	resDetuned getDetuned(double[][] curves, Graphics g, boolean drawl, double threshold, boolean drawRaw){
    	int pstart, pend, x, dist;
    	double d;
      	int[] intpos=new int[6];
      	int[] intsigns=new int[6];
      	double hpos=-1;
      	int intersect_min_dist=5;
      	boolean inThreshold=false;
      	resDetuned result = new resDetuned(); 
   		int xstart=3; // pixels skipped at line start
   		int xend=3; // pixels skipped at line end
      	x=xstart;
      	// Each sign records which curve is above at the start. A crossing is the first x where the
      	// difference has the opposite sign.
      	for (int i=0; i<intpos.length; i++){ intpos[i]=-1; intsigns[i]=1; } // init all to positive sign values
      	if(curves[xstart][0] - curves[xstart][3] < 0){ intsigns[0]=-1; }
      	if(curves[xstart][1] - curves[xstart][4] < 0){ intsigns[2]=-1; }
      	if(curves[xstart][2] - curves[xstart][5] < 0){ intsigns[4]=-1; }
      	// Find first Intersection
      	do {
          	// The first crossing for each channel is searched from column pair 3 up to w/2-4.
          	// intpos 0, 2 and 4 stay -1 when there is no crossing.
          	d=curves[x][0] - curves[x][3];
          	if( (d * intsigns[0]< 0) && (intpos[0] < 0)) { intpos[0]=x; }
          	
          	d=curves[x][1] - curves[x][4];
          	if( (d * intsigns[2]< 0) && (intpos[2] < 0)) { intpos[2]=x;	}
          	
          	d=curves[x][2] - curves[x][5];
          	if( (d * intsigns[4]< 0) && (intpos[4] < 0)) { intpos[4]=x; }
          	x++;
      	} while(x<(w/2 - xend));
      	
      	// Find second Intersection
      	x=intpos[0]+intersect_min_dist;
      	// The second crossing is searched from at least 5 column pairs after the first, with its
      	// sign taken at that start. If the first crossing was not found, the search starts from
      	// pair 4.
      	if (x < (w/2-xend)){
	      	if(curves[x][0] - curves[x][3] < 0) { intsigns[1]=-1; }
   			do {
          		d=curves[x][0] - curves[x][3];
          		if( (d * intsigns[1]< 0) && (intpos[1] < 0) ) { intpos[1]=x; }
          		x++;
      		} while(x<(w/2 - xend));
      	}
      	x=intpos[2]+intersect_min_dist;
      	if (x < (w/2-xend)){
	      	if(curves[x][1] - curves[x][4] < 0) { intsigns[3]=-1; }
   			do {
          		d=curves[x][1] - curves[x][4];
          		if( (d * intsigns[3]< 0) && (intpos[3] < 0) ) { intpos[3]=x; }
          		x++;
      		} while(x<(w/2 - xend));
      	}
      	x=intpos[4]+intersect_min_dist;
      	if (x < (w/2-xend)){
	      	if(curves[x][2] - curves[x][5] < 0) { intsigns[5]=-1; }
   			do {
          		d=curves[x][2] - curves[x][5];
          		if( (d * intsigns[5]< 0) && (intpos[5] < 0) ) { intpos[5]=x; }
          	x++;
      		} while(x<(w/2 - xend));
      	}
     	// All six crossings must be positive, and each pair must be more than intersect_min_dist
     	// apart. Otherwise the line yields no curve and inThreshold stays false.
     	if ( !drawl ) {
	      	// Any crossing at index 0 or below, or any pair 5 or fewer apart, leaves allfound
	      	// false.
	      	boolean allfound=true;
	      	for (x=0; x<intpos.length; x++) {
	      		allfound &= intpos[x] > 0;
      		}
   			dist=intpos[1] - intpos[0];
   			allfound &= dist > intersect_min_dist;
      		dist=intpos[3] - intpos[2];
      		allfound &= dist > intersect_min_dist;
      		dist=intpos[5] - intpos[4];
      		allfound &= dist > intersect_min_dist;
   			// The red pair of crossings decides the span for all three channels.
   			int ref=0;
	   		if(allfound) {
    			pstart=intpos[2*ref];
    			pend=intpos[2*ref+1];
    			dist=pend - pstart;
    			// The first half of each column holds odd-column values and the second half
    			// even-column values. Example: pstart 40 and pend 60 give dist 20 and 40 rows,
    			// where rows 0 to 19 come from pairs 40 to 59 odd, and rows 20 to 39 from the same
    			// pairs even.
    			result.pixelcurve=new double[dist*2][3];
    			for ( x=pstart; x<pend; x++ ) {
	    			result.pixelcurve[x-pstart][0]=curves[x][0]; // R
	    			result.pixelcurve[x-pstart+dist][0]=curves[x][3];
	    			result.pixelcurve[x-pstart][1]=curves[x][1]; // G
	    			result.pixelcurve[x-pstart+dist][1]=curves[x][4];
	    			result.pixelcurve[x-pstart][2]=curves[x][2]; // B
	    			result.pixelcurve[x-pstart+dist][2]=curves[x][5];
    			}
    			boolean[] b_below=new boolean[3]; // is there an intensity below 255-threshold
    			boolean[] b_above=new boolean[3]; // is there an intensity above threshold
    			for (x=0; x<dist*2; x++) {
    				if(result.pixelcurve[x][0]<255.0-threshold*255.0){ b_below[0]=true; }
    				if(result.pixelcurve[x][0]>threshold*255.0){ b_above[0]=true; }
    				if(result.pixelcurve[x][1]<255.0-threshold*255.0){ b_below[1]=true; }
    				if(result.pixelcurve[x][1]>threshold*255.0){ b_above[1]=true; }
    				if(result.pixelcurve[x][2]<255.0-threshold*255.0){ b_below[2]=true; }
    				if(result.pixelcurve[x][2]>threshold*255.0){ b_above[2]=true; }
    			}
    			// Each channel must have a sample below 255*(1-threshold) and one above
    			// 255*threshold. With 0.85 those bounds are 38.25 and 216.75.
    			inThreshold = b_below[0] & b_below[1] & b_below[2] & b_above[0] & b_above[1] & b_above[2];
          		if(inThreshold) {
      				result.pixelcurvex=new double[(dist*2)];
    	  			int iwidth=ipixel.getWidth(this);
          			// The samples are spread evenly across the image width. Example: iwidth 1000
          			// and 40 samples give a spacing of 25.
          			hpos=((double)iwidth)/result.pixelcurvex.length;
          			for(x=0; x<result.pixelcurvex.length; x++){ result.pixelcurvex[x]=x*hpos; }
          			// Scales the first red crossing by the same factor. Example: intpos[0] = 50
          			// gives 1000*50/40 = 1250, which run compares across scanlines.
          			hpos=((double)(iwidth*intpos[0]))/result.pixelcurvex.length;
          			if (drawRaw){	// draw raw samples into the pixel image
          				int dtype=0; // 0 = dots 1 = lines
    	    			for ( x=0; x<result.pixelcurvex.length; x++ ) {
    	    				// A negative pixeloffset is raised by a whole image width, so the
    	    				// modulo below gives a column from 0 to iwidth-1.
    	    				if(gpframe.pixeloffset <0) { gpframe.pixeloffset+=iwidth; }
    	    				switch(dtype) {
    	    					case 0:
    	    						// The y coordinate is the stored 255-minus value itself, so
    	    						// brighter samples are drawn nearer the top of the 256-high
    	    						// image.
    	    						int xpos=(int)(result.pixelcurvex[x]+gpframe.pixeloffset) % iwidth;
	    	    					g.setColor(new Color(0xFF4040));
	    	    					g.drawLine(xpos,(int)result.pixelcurve[x][0],xpos,(int)result.pixelcurve[x][0]);
    	    						g.setColor(new Color(0x40FF40));
	    	    					g.drawLine(xpos,(int)result.pixelcurve[x][1],xpos,(int)result.pixelcurve[x][1]);
		    						g.setColor(new Color(0x4040FF));
	    	    					g.drawLine(xpos,(int)result.pixelcurve[x][2],xpos,(int)result.pixelcurve[x][2]);
 	    	    					break;
    	    					case 1:
    	    						if(x>0) {
    	    							xpos=(int)(result.pixelcurvex[(x-1)]+gpframe.pixeloffset) % iwidth;
	    	    						int xpos2=(int)(result.pixelcurvex[x]+gpframe.pixeloffset) % iwidth;
			    	    				g.setColor(new Color(0xFFC0C0));
	    	    						g.drawLine(xpos, (int)result.pixelcurve[x-1][0], xpos2,(int)result.pixelcurve[x][0]);
    		    						g.setColor(new Color(0xC0FFC0));
	    	    						g.drawLine(xpos, (int)result.pixelcurve[x-1][1], xpos2,(int)result.pixelcurve[x][1]);
			    	    				g.setColor(new Color(0xC0C0FF));
	    	    						g.drawLine(xpos, (int)result.pixelcurve[x-1][2], xpos2,(int)result.pixelcurve[x][2]);
	    	    					}
	    	    					break;
	    	    			}		
    					}
	       			}
       			}
    		}
      	} else {
			// Each found crossing is marked with a vertical line across all 256 rows of the
			// gradient image. The column is intpos*2, because each pair in curves covers two image
			// columns.
			if(intpos[0] > 0) { for(x=0; x<256; x++) { gradient[intpos[0]*2+w*x]=0xFF4040 ; } }
			if(intpos[1] > 0) { for(x=0; x<256; x++) { gradient[intpos[1]*2+w*x]=0xFF4040 ; } }
			if(intpos[2] > 0) { for(x=0; x<256; x++) { gradient[intpos[2]*2+w*x]=0x40FF40 ; } }
			if(intpos[3] > 0) { for(x=0; x<256; x++) { gradient[intpos[3]*2+w*x]=0x40FF40 ; } }
			if(intpos[4] > 0) { for(x=0; x<256; x++) { gradient[intpos[4]*2+w*x]=0x4040FF ; } }
			if(intpos[5] > 0) { for(x=0; x<256; x++) { gradient[intpos[5]*2+w*x]=0x4040FF ; } }
    	}
    	result.hpos=hpos;
    	result.inThreshold=inThreshold;
      	return result;
    }

    /**
     * The frame loop. The outer loop detects a mode and builds the control window and the Mode
     * timings. The inner loop runs while validmode holds: it syncs parameters, grabs a frame, runs
     * one AUTO step, and measures and draws the plots. It leaves only when the grabber throws
     * IOException.
     */
    public void run() {
    	double[][] curves=null;
    	vmin=new double[32];
    	vmax=new double[32];
    	vdif=new double[32];
    	noise_b=new double[3][3];
    	noise_g=new double[3];
      	noise_sum=new double[3];
	  	double[] intpolsumr=new double[IMG_WIDTH];
    	double[] intpolsumg=new double[IMG_WIDTH];
      	double[] intpolsumb=new double[IMG_WIDTH];
      	Mode mfi=null;

    	int old_size_x=-1;
    	int old_size_y=-1;
	  	// A single waveform image of IMG_WIDTH x 256 is reused for every frame and cleared to
	  	// black each time.
	  	ipixel=createImage(IMG_WIDTH,256);
      	try {
			while (true) {
    			// vm is reused across restarts of the inner loop unless the size check has cleared
    			// it.
    			if(vm == null) { this.vm = grabber.detectVideoMode(); }
    			if(vm != null) {
    				validmode=true;
    				// Each new mode gets a fresh control window. Its gp_read stays null until the
    				// first read-back.
    				if(gpframe != null ) { gpframe.dispose(); }
    	      		gpframe=new GParam(this);
    	      		gpframe.pack();
    	      		gpframe.setVisible(true);
					setTitle(title+": "+vm.getWidth() + "x" + vm.getHeight() + " @ " + vm.getRefreshRate() + " Hz");
					Mode m;
					// A refresh rate above 86 is treated as interlaced input at half that rate.
					// mfi is a second, non-interlaced type-3 Mode, used only for the extra
					// vertical line in the mode text.
					if (vm.getRefreshRate() > 86) {
						m=new Mode(vm.getWidth(), vm.getHeight(), vm.getRefreshRate() * 0.5, false, true , 0);
						mfi=new Mode(vm.getWidth(), vm.getHeight(), vm.getRefreshRate() * 0.5, false, false , 3 ); //Hack for interlaced
					} else {
						m=new Mode(vm.getWidth(), vm.getHeight(), vm.getRefreshRate(), false, false , 0);
					}
					// Time in ns of two pixels, which is the span the waveform plot covers.
					// Example: 24.0 MHz gives 2/24e6*1e9 ≈ 83.3 ns.
					double phys_pixrange=2/m.PixelClock * 1000000000;

					// AUTO is off until the button is pressed. A null gradient marks the first
					// frame of this mode.
					alldone=true;
					gradient=null;
					Frame grab=null;
					while ( validmode ) {
						// The buttons' listener edits gp_read under the same lock, so an edit is
						// neither read over nor unblocked before it is sent.
						synchronized(grabber) {
							if ( b_reset_gp ) {
								gp_reset.flags=0x3f;
								grabber.setGrabParameters( gp_reset );
								b_reset_gp=false;
							}
							if(setGPara) {
								gpframe.gp_read.flags=0x3f;
								grabber.setGrabParameters(gpframe.gp_read);
								setGPara=false;
								blockGPread=false;
							}
							if(!blockGPread) {
								gpframe.gp_read=grabber.getGrabParameters();
							}
						}
	    	  			// gp_read can be null before the first read-back, and then the mode text
	    	  			// and fields are not refreshed on this pass.
	    	  			if( gpframe.gp_read != null ) { 
	    	    			String s=m.show();
	    	    			if (m.isInterlaced) {
	    	    				// Epiphan Interlaced Hack
	    	    				s+="Epiphan Interlaced Hack: <br>";
	    	    				s+="Vertical&nbsp : Front Porch / Sync / Back Porch: "+(mfi.VSyncStart-mfi.VDisplay + gpframe.gp_read.vshift)+" / "+(mfi.VSyncEnd-mfi.VSyncStart)+" / "+(mfi.VTotal-mfi.VSyncEnd + gpframe.gp_read.vshift)+"<br>";
	    	    			}
	    	    			gpframe.jl_modeinfo.setText(s);
	    	    			// A field that has focus is not overwritten, so typing into it is not
	    	    			// replaced by the loop before Enter is pressed.
	    	    			if(!gpframe.tf_hori.isFocusOwner()) { gpframe.tf_hori.setText(""+gpframe.gp_read.hshift); }
	    	    			if(!gpframe.tf_verti.isFocusOwner()) { gpframe.tf_verti.setText(""+gpframe.gp_read.vshift); }
	    	    			if(!gpframe.tf_pll.isFocusOwner()) { gpframe.tf_pll.setText(""+gpframe.gp_read.pllshift); }
	    	    			if(!gpframe.tf_phase.isFocusOwner()) { gpframe.tf_phase.setText(""+gpframe.gp_read.phase); }
	    	    			if(!gpframe.tf_ro.isFocusOwner()) { gpframe.tf_ro.setText(""+gpframe.gp_read.offset_r); }
	    	    			if(!gpframe.tf_go.isFocusOwner()) { gpframe.tf_go.setText(""+gpframe.gp_read.offset_g); }
	    	    			if(!gpframe.tf_bo.isFocusOwner()) { gpframe.tf_bo.setText(""+gpframe.gp_read.offset_b); }
	    	    			if(!gpframe.tf_rg.isFocusOwner()) { gpframe.tf_rg.setText(""+gpframe.gp_read.gain_r); }
	    	    			if(!gpframe.tf_gg.isFocusOwner()) { gpframe.tf_gg.setText(""+gpframe.gp_read.gain_g); }
	    	    			if(!gpframe.tf_bg.isFocusOwner()) { gpframe.tf_bg.setText(""+gpframe.gp_read.gain_b); }
	    	    		}
	    	  			// A null frame skips all measuring for this pass, and the loop grabs
	    	  			// again.
	    	  			grab = grabber.grabFrame();
    	      			if ( grab != null ) {
    		        		// On the first frame of a mode, the current parameters are kept for
    		        		// RESET, and the control window is placed to the right of the viewer.
    		        		if ( gradient == null ) { gp_reset=grabber.getGrabParameters(); gpframe.setLocation(this.getSize().width, this.getLocation().y); }
    		  				if (getrgbframe() == 1){
          						// The gradient buffer is reallocated whenever the width changes,
          						// so that gradient.length equals w*256.
          						if (gradient == null ) {gradient=new int[w*256];}
          						if (gradient.length != w*256) {gradient = new int[w*256]; }
          						// One row per column pair, as getDetuned expects. An odd width
          						// drops the last column.
          						curves=new double[w/2][6];
      		        			Dimension size = new Dimension(w, h);
      		  					label.setSize(size);
	    			   			label.setPreferredSize(size);
	    			   			label.setMaximumSize(size);
      		        			label.setIcon(new ImageIcon(grab.getImage()));
      		        			pack();
      		        			// Misusing gpframe.labelg for gradient Image
          						Dimension sizeg = new Dimension(w, 256);
          						gpframe.labelg.setSize(sizeg);
          						gpframe.labelg.setPreferredSize(sizeg);
          						gpframe.labelg.setMaximumSize(sizeg);
          						// Packed on the event thread: packing here holds the tree lock while it
          						// waits for the fields' documents, which a key typed there holds while
          						// it waits for the tree lock.
          						SwingUtilities.invokeLater(gpframe::pack);
          						// One step of the AUTO sequence per frame. The order is:
          						// alignment, black offset pass 0, gains set to 128, white gain
          						// search, offsets zeroed, black offset pass 1, phase set to 0,
          						// then the phase sweep. setGPara makes the loop send whatever this
          						// step writes into gp_read on the next pass.
          						if(!alldone) { 
									setGPara=true;
		        					alignImage();
			  						if (hvhaligned) {
		    		      				if(!foundblack){
		    		      					findblack(1.0, 0) ;
			      						} else {
		      								// The first frame of the white stage sets all gains to
		      								// 128 instead of measuring.
		      								if(whitestart) {
		    		      						gpframe.gp_read.gain_r=128;
		    		      						gpframe.gp_read.gain_g=128;
		    		      						gpframe.gp_read.gain_b=128;
		    		      						whitestart=false;
		    		      					} else {
		    		      						if (!foundwhite) {
		    		      							findwhite( 0.5 );
		    		      						}
		    		      					}
			      						}
		   								// With both levels found, the offsets restart from 0 and
		   								// are searched again at the new gain.
		   								if ( foundblack & foundwhite ){
		    								if (foundblack2start) {
	    										gpframe.gp_read.offset_r=0;
	    										gpframe.gp_read.offset_g=0;
	    										gpframe.gp_read.offset_b=0;
	    										foundblack2start=false;
	    		      						} else {
		    	   								if (!foundblack2) {
		  										findblack(1.0, 1);
	    	  			  					}
	    		    				  	}
	    	   							}
		   			  					// The phase sweep starts from 0 on the frame after the
		   			  					// second black search finishes, and findphase then takes
		   			  					// 32 further frames.
		   			  					if ( foundblack2 ) {
    							   			if (bphasestart) {
    											gpframe.gp_read.phase=0;
    											bphasestart=false;
    	    		  						} else {
    							   				if( !bphase ) { findphase(); }
    							   			}
	    							   	}
			  						}
			  					}
          						// Gradient
          						for (int x = 0; x < w; x ++) {
          							// Fills the whole plot with grey before the dots for this
          							// frame are drawn.
          							for(int y=0; y<256; y++) {
          								gradient[x+y*w]=0x808080;
          							}
          						}
          						
          						for (int x = 0; x < w; x ++) {
        	    	  				int pcount=0;
            						double sumintb=0;
            						double sumintg=0;
            						double sumintr=0;
          							int y;
          							// Per column, the average of rows 81% to 89% is plotted as one
          							// dot per channel.
          							for (y=(int)(h*0.81); y<h*0.89; y ++) {
          								sumintr+=r[x][y];
        	    						sumintg+=g[x][y];
        		  						sumintb+=b[x][y];
        								pcount++;
        	    					}
            						sumintr/=pcount;
            						sumintg/=pcount;
            						sumintb/=pcount;
            						// Intensity v is drawn on row 255-v. Example: an average of
            						// 200.6 truncates to 200 and lands on row 55.
            						gradient[x+w*(255-(int)(sumintr))] = 0xFF0000;
            						gradient[x+w*(255-(int)(sumintg))] = 0x00FF00;
            						gradient[x+w*(255-(int)(sumintb))] = 0x0000FF;
            						pcount=0;
            						sumintb=0;
            						sumintg=0;
            						sumintr=0;
            						// The same column averages over rows 61% to 80% feed both the
            						// plot and the curves array.
            						for (y=(int)(h*0.61); y<h*0.8; y ++) {
            							sumintr+=r[x][y];
            							sumintg+=g[x][y];
            							sumintb+=b[x][y];
            							pcount++;
            						}
            						sumintr/=pcount;
            						sumintg/=pcount;
            						sumintb/=pcount;
            						if ( x%2 ==1 ) {
		            					gradient[x+w*(255-(int)(sumintr))] = 0xFF0000;
    	        						gradient[x+w*(255-(int)(sumintg))] = 0x00FF00;
    	      							gradient[x+w*(255-(int)(sumintb))] = 0x0000FF;
    	      						} else {
    	      							gradient[x+w*(255-(int)(sumintr))] = 0xFF0000;
    	      							gradient[x+w*(255-(int)(sumintg))] = 0x00FF00;
	    	      						gradient[x+w*(255-(int)(sumintb))] = 0x0000FF;
	    	      					}
	            					// Odd columns fill values 0 to 2 and even columns values 3 to
	            					// 5 of pair x/2, stored as 255 minus the average. getDetuned
	            					// and the saved-level match use this layout.
	            					if ( x%2 ==1 ) {
	                					curves[x/2][0]=255.0-sumintr;
	                					curves[x/2][1]=255.0-sumintg;
	                					curves[x/2][2]=255.0-sumintb;
	            					} else {
	                					curves[x/2][3]=255.0-sumintr;
	                					curves[x/2][4]=255.0-sumintg;
	                					curves[x/2][5]=255.0-sumintb;
	            					}
	      						}
	      						// Stores the mean of each of the six band-averaged curves across
	      						// all pairs. This must happen here, before the scanline loop below
	      						// overwrites curves with single rows.
	      						if(b_takelevel) {
	      							for (int y = 0; y < 6; y++) {
	      								double sumintr=0;
	      								for (int x = 0; x < w/2; x++) {
	      									sumintr+=curves[x][y];
	      								}
	      								savedlevels[y]=sumintr/(w/2);
	      							}
	      							b_takelevel=false;
	      						}
	      						// The minimum starts at the largest double so that the first
	      						// sample replaces it.
	      						for (int x=0; x<3; x++) {
	      							noise_b[0][x]=Double.MAX_VALUE;	
	      							noise_b[1][x]=Double.MIN_VALUE;	
	      							noise_b[2][x]=0;	
	      							noise_sum[x]=0;
	      						}
	      						int pcount=0;
          						// The dark region is 5% to 95% of the width and 36% to 59% of the
          						// height. This pass finds min, max and the sum per channel.
          						for (int x=(int)(w*0.05); x<(int)(w*0.95); x ++) {
	      	  						for(int y=(int)(h*0.36); y<h*0.59; y ++) {
		      							if( r[x][y]<noise_b[0][0] ) { noise_b[0][0]=r[x][y]; }
		      							if( g[x][y]<noise_b[0][1] ) { noise_b[0][1]=g[x][y]; }
		      							if( b[x][y]<noise_b[0][2] ) { noise_b[0][2]=b[x][y]; }
		      							if( r[x][y]>noise_b[1][0] ) { noise_b[1][0]=r[x][y]; }
		      							if( g[x][y]>noise_b[1][1] ) { noise_b[1][1]=g[x][y]; }
		      							if( b[x][y]>noise_b[1][2] ) { noise_b[1][2]=b[x][y]; }
										noise_sum[0]+=r[x][y];
	    		    					noise_sum[1]+=g[x][y];
	      								noise_sum[2]+=b[x][y];
		      							pcount++;
		      						}
		      					}
	      						// The mean is needed before the second pass can sum squared
	      						// deviations.
	      						noise_sum[0]/=pcount;
	      						noise_sum[1]/=pcount;
	      						noise_sum[2]/=pcount;
	      						pcount=0;
          						for (int x=(int)(w*0.05); x<(int)(w*0.95); x ++) {
	      	  						for(int y=(int)(h*0.36); y<h*0.59; y ++) {
		      	  						noise_b[2][0]=noise_b[2][0]+((r[x][y]-noise_sum[0])*(r[x][y]-noise_sum[0]));
	    		  						noise_b[2][1]=noise_b[2][1]+((g[x][y]-noise_sum[1])*(g[x][y]-noise_sum[1]));
	      		  						noise_b[2][2]=noise_b[2][2]+((b[x][y]-noise_sum[2])*(b[x][y]-noise_sum[2]));
		      							pcount++;
		      						}
	      						}
	      						// Population standard deviation: the square root of the mean
	      						// squared deviation, divided by the pixel count.
	      						noise_b[2][0]=Math.sqrt(noise_b[2][0]/pcount);
	      						noise_b[2][1]=Math.sqrt(noise_b[2][1]/pcount);
	      						noise_b[2][2]=Math.sqrt(noise_b[2][2]/pcount);
	      						for (int x=0; x<3; x++) {noise_g[x]=0; noise_sum[x]=0; }
	      						pcount=0;
          						// The grey region is 76% to 95% of the width and 12% to 34% of the
          						// height. It uses the same two-pass mean and deviation.
          						for (int x=(int)(w*0.76); x<(int)(w*0.95); x ++) {	      	  				
	      	  						for(int y=(int)(h*0.12); y<h*0.34; y ++) {
	      								noise_sum[0]+=r[x][y];
	    		    					noise_sum[1]+=g[x][y];
	      		  						noise_sum[2]+=b[x][y];
		      							pcount++;
		      						}
	      						}
	      						noise_sum[0]/=pcount;
	      						noise_sum[1]/=pcount;
	      						noise_sum[2]/=pcount;
	      						pcount=0;
          						for (int x=(int)(w*0.76); x<(int)(w*0.95); x ++) {	      	  				
	      	  						for(int y=(int)(h*0.12); y<h*0.34; y ++) {
		      	  						noise_g[0]=noise_g[0]+((r[x][y]-noise_sum[0])*(r[x][y]-noise_sum[0]));
	    		  						noise_g[1]=noise_g[1]+((g[x][y]-noise_sum[1])*(g[x][y]-noise_sum[1]));
	      		  						noise_g[2]=noise_g[2]+((b[x][y]-noise_sum[2])*(b[x][y]-noise_sum[2]));
		      							pcount++;
		      						}
	      						}
	      						noise_g[0]=Math.sqrt(noise_g[0]/pcount);
	      						noise_g[1]=Math.sqrt(noise_g[1]/pcount);
	      						noise_g[2]=Math.sqrt(noise_g[2]/pcount);
								// The waveform image is cleared before the grid, the crossing
								// marks and the curves are drawn on it.
								int ipix_width=ipixel.getWidth(this);
								int ipix_height=ipixel.getHeight(this);
				      			Graphics gr=ipixel.getGraphics();
								gr.setColor(Color.BLACK);
								gr.fillRect(0, 0, ipix_width, ipix_height);
				 
								int ystart=(int)(h * 0.61); // Measurement range in Y
								int yend=(int)(h * 0.8);
								// Created once, with as many rows as the measuring band has
								// scanlines. Each row shows one scanline's position.
								if(ihpos == null) { ihpos=createImage(IMG_WIDTH, yend-ystart); }
								int ihpos_width=ihpos.getWidth(this);
								int ihpos_height=ihpos.getHeight(this);
				      			Graphics gr_hpos=ihpos.getGraphics();
				      			gr_hpos.setColor(Color.BLACK);
				      			gr_hpos.fillRect(0, 0, ihpos_width, ihpos_height);
				      			// Runs on the band-averaged curves and only marks their crossings
				      			// on the gradient image.
				      			getDetuned( curves, gr, true, bwthreshold, true );

								double[] PIX_RANGE_GRANULARITY={100.0, 75.0, 50.0, 25.0, 20.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.2, 0.1};
								double DIVISIONS=10.0;
								double pstep=0.0;
    							double phys;
    							int drawxpos;
    							int x;
				 				// The grid step is a tenth of the plotted time span, rounded down
				 				// to the first listed granularity that leaves at least 0.01 ns.
				 				// Example: for 83.3 ns, 8.33 rounds to 0 for every step from 100
				 				// down to 10, and to 5.0 at 5, so the step is 5 ns.
				 				for( x=0; pstep < 0.01 && x < PIX_RANGE_GRANULARITY.length; x++ ) {
									pstep=phys_pixrange/DIVISIONS;
									pstep=pstep-(pstep % PIX_RANGE_GRANULARITY[x]);
				 				}
								if ( pstep < 0.01 )System.out.println("Very High Frequency Mode?");
								gr.setColor(new Color(0x404040));
									x=0;
					    			// Dotted vertical lines are drawn at the centre plus and minus
					    			// whole steps, with time mapped to pixels by
					    			// width/phys_pixrange. The loop ends once the left-hand line
					    			// falls below 0.
					    			do {
    									phys=(phys_pixrange/2)+x*pstep;
										drawxpos=(int)((phys * ipix_width / phys_pixrange));
            		    				if( drawxpos < ipix_width ) {
				    		    			for( int y=0; y < ipix_height; y++ ) {
    		    								if ((y%2)==0){
						    		    		    gr.drawLine(drawxpos,y,drawxpos,y);
						    		    		}
    										}
		    		    				}
    									phys=(phys_pixrange/2)-x*pstep;
										drawxpos=(int)((phys * ipix_width / phys_pixrange));
            		    				if( drawxpos >= 0 ) {
				    		    			for( int y=0; y < ipix_height; y++ ) {
    		    								if ((y%2)==0){
						    		    		    gr.drawLine(drawxpos,y,drawxpos,y);
						    		    		}
    										}
		    		    				}
				  					x++;
								} while( drawxpos >=0 );
								gr.setColor(Color.WHITE);
   								gr.drawString("X Div "+pstep+" ns", ipix_width/2, 20);
								gr.setColor(new Color(0x404040));
				 				// Dotted horizontal lines every 64 intensity levels.
				 				for (x=0; x<256; x+=64) {
		    						for( int y=0; y < ipix_width; y++ ) {
		    							if ((y%2)==0){
				    		            	gr.drawLine(y,x,y,x);
				    		       		}
		    						}
		    					}
								gr.setColor(Color.WHITE);
		    					gr.drawString("Y Div 64 intensity", ipix_width/2, 40);
				    			// One result per scanline of the band. Each scanline is analysed
				    			// on its own, and the matching ones are averaged.
				    			resDetuned[] rD=new resDetuned[yend-ystart];
		    					for (x=0; x<intpolsumr.length; x++) { intpolsumr[x]=0; }
		    					for (x=0; x<intpolsumg.length; x++) { intpolsumg[x]=0; }
		    					for (x=0; x<intpolsumb.length; x++) { intpolsumb[x]=0; }
		    					int count=0;
		    					boolean b_drawRaw=gpframe.ch_showraw.isSelected();
		    					boolean b_drawAvg=gpframe.ch_showavg.isSelected();
				    			// curves is refilled from a single scanline each time, in the same
				    			// odd/even layout as before.
				    			for(int y=ystart; y<yend; y++) {
		          					for (x = 0; x < w; x ++) {
		        	    				if ( x%2 == 1) {
		            						curves[x/2][0]=255-r[x][y];
		            						curves[x/2][1]=255-g[x][y];
		            						curves[x/2][2]=255-b[x][y];
		          						} else {
		        	    					curves[x/2][3]=255-r[x][y];
		        	    					curves[x/2][4]=255-g[x][y];
		        	    					curves[x/2][5]=255-b[x][y];
		        	    				}
		          					}
									int ys=y-ystart;
		          					// This call may plot the row's raw samples on the waveform
		          					// image, depending on show raw curves.
		          					rD[ys]=getDetuned( curves, gr, false, bwthreshold, b_drawRaw );
		          					if((rD[ys].inThreshold)&&b_drawAvg) {
		    		  					double[] y2a;
		    		  					double[] ya=new double[rD[ys].pixelcurvex.length];
		    		  					for (x=0; x<ya.length; x++) {
		    		  						ya[x]=rD[ys].pixelcurve[x][0];
		    		  					}
		    		  					// Natural end conditions. pixelcurvex is strictly
		    		  					// increasing and has at least 12 points, because a span
		    		  					// needs more than 5 pairs.
		    		  					y2a=spline(rD[ys].pixelcurvex, ya, 1.0e30, 1.0e30);
		    		  					for (x=0; x<intpolsumr.length; x++) {
			    							// Each row's spline is sampled at every integer pixel
			    							// 0 to 999 and added into the sum. Pixels past the
			    							// last sample position extend the last cubic.
			    							intpolsumr[x]+=splint(rD[ys].pixelcurvex, ya, y2a, x);
		    		  					}
	    	    			    		for (x=0; x<ya.length; x++) {
		    		  						ya[x]=rD[ys].pixelcurve[x][1];
		    		  					}
		    		  					y2a=spline(rD[ys].pixelcurvex, ya, 1.0e30, 1.0e30);
		    		  					for (x=0; x<intpolsumr.length; x++) {
			    							intpolsumg[x]+=splint(rD[ys].pixelcurvex, ya, y2a, x);
		    		  					}
	    	    			    		for (x=0; x<ya.length; x++) {
		    		  						ya[x]=rD[ys].pixelcurve[x][2];
		    		  					}
	  		  							y2a=spline(rD[ys].pixelcurvex, ya, 1.0e30, 1.0e30);
	    	    			    		for (x=0; x<intpolsumr.length; x++) {
			    							intpolsumb[x]+=splint(rD[ys].pixelcurvex, ya, y2a, x);
		    		  					}
   		    		  					count++;
		    		  				}
		    	    	    	}
		    					// Averages over the rows that matched. With no matching row,
		    					// nothing below except the count of out-of-range lines and the
		    					// sync-position plot is drawn.
		    					if(count>0) {
		    						for (x=0; x<intpolsumr.length; x++) {intpolsumr[x]/=count; }
		    						for (x=0; x<intpolsumg.length; x++) {intpolsumg[x]/=count; }
		    						for (x=0; x<intpolsumb.length; x++) {intpolsumb[x]/=count; }
		    						for (x=1; x<intpolsumr.length; x++) {
		        						gr.setColor(new Color(0xFF4040));
	  	    	    	    				gr.drawLine(x-1,(int)intpolsumr[x-1],x,(int)intpolsumr[x]);
       		    						gr.setColor(new Color(0x40FF40));
       		    						gr.drawLine(x-1,(int)intpolsumg[x-1],x,(int)intpolsumg[x]);
		   	       						gr.setColor(new Color(0x4040FF));
		   	      						gr.drawLine(x-1,(int)intpolsumb[x-1],x,(int)intpolsumb[x]);
		       						}
		       						// Looks for the position x where the averaged curve is closest
		       						// to the saved odd-column level while the point half an image
		       						// width later is closest to the saved even-column level. It
		       						// measures this as the sum of squared distances.
		       						if( savedlevels[0] > 0 ){
		       							double [] diff1=new double[IMG_WIDTH];
				    					for (x=0; x<intpolsumr.length; x++) {
				    						double d1=Math.abs(intpolsumr[x]-savedlevels[0]);
				    						// Half of IMG_WIDTH separates the odd half of the
				    						// curve from the even half. Example: x = 120 is paired
				    						// with 620, and x = 700 wraps to 200.
				    						double d2=Math.abs(intpolsumr[(x+IMG_WIDTH/2)%intpolsumr.length]-savedlevels[3]);
				    						diff1[x]=d1*d1+d2*d2; 
				    					}
				    					double d1=Double.MAX_VALUE;
				    					int minposr=-1;
				    					for (x=0; x<diff1.length; x++) {
				    						if( diff1[x] < d1 ) {
				    							d1=diff1[x];
				    							minposr=x;
				    						}
				    					}
  										for (x=0; x<intpolsumg.length; x++) {
   											d1=Math.abs(intpolsumg[x]-savedlevels[1]);
				    						double d2=Math.abs(intpolsumg[(x+IMG_WIDTH/2)%intpolsumg.length]-savedlevels[4]);
   											diff1[x]=d1*d1+d2*d2; 
				    					}
				    					d1=Double.MAX_VALUE;
				    					int minposg=-1;
				    					for (x=0; x<diff1.length; x++) {
				    						if( diff1[x] < d1 ) {
				    							d1=diff1[x];
				    							minposg=x;
				    						}
				    					}
				    					for (x=0; x<intpolsumb.length; x++) {
				    						d1=Math.abs(intpolsumb[x]-savedlevels[2]);
				    						double d2=Math.abs(intpolsumb[(x+IMG_WIDTH/2)%intpolsumb.length]-savedlevels[5]);
				    						diff1[x]=d1*d1+d2*d2; 
				    					}
				    					d1=Double.MAX_VALUE;
				    					int minposb=-1;
				    					for (x=0; x<diff1.length; x++) {
				    						if( diff1[x] < d1 ) {
				    							d1=diff1[x];
				    							minposb=x;
				    						}
				    					}
				    					// The estimated sample position is the integer mean of the
				    					// three channel minima. Like each channel, it is drawn at
				    					// x and at x plus half the width.
				    					int minpos=(minposr+minposg+minposb)/3;
				        				gr.setColor(new Color(0xFF4040));
				    					gr.drawLine(minposr,0,minposr,ipix_height);
				    					gr.drawLine((minposr+IMG_WIDTH/2)%intpolsumr.length,0,(minposr+IMG_WIDTH/2)%intpolsumr.length,ipix_height);
				        				gr.setColor(new Color(0x40FF40));
				    					gr.drawLine(minposg,0,minposg,ipix_height);
				    					gr.drawLine((minposg+IMG_WIDTH/2)%intpolsumg.length,0,(minposg+IMG_WIDTH/2)%intpolsumg.length,ipix_height);
				        				gr.setColor(new Color(0x4040FF));
				    					gr.drawLine(minposb,0,minposb,ipix_height);
				    					gr.drawLine((minposb+IMG_WIDTH/2)%intpolsumb.length,0,(minposb+IMG_WIDTH/2)%intpolsumb.length,ipix_height);
										gr.setColor(new Color(0xffffff));
				    					gr.drawLine(minpos,0,minpos,ipix_height);
				    					gr.drawLine((minpos+IMG_WIDTH/2)%intpolsumr.length,0,(minpos+IMG_WIDTH/2)%intpolsumr.length,ipix_height);
				        				gr.drawString("est. Sample Pos",minpos+10,ipix_height/2);
				        				gr.drawString("est. Sample Pos",(minpos+IMG_WIDTH/2)%intpolsumr.length+10,ipix_height/2);
								 		
		     		   				}
		     		  				// find point where intpolsum curve switches from higher value to lower value
		     		  				if(gpframe.ch_showrise.isSelected()){
		     		  					// With bwthreshold 0.85, the markers are at 216.75 and
		     		  					// 38.25 on the 255-minus scale.
		     		  					double highthresh=255.0*bwthreshold;
		     		  					double lowthresh=255.0-highthresh;
    		    					gr.setColor(new Color(0xFFFF20));
		     		  					gr.drawLine(0,(int)highthresh, ipix_width, (int)highthresh);
		     		  					gr.drawLine(0,(int)lowthresh, ipix_width, (int)lowthresh);
    		    					int minposr=0;
    		    					// Finds the first x where the red curve falls from above the
    		    					// low marker to below it. The loop stops at ipix_width-1,
    		    					// which stands for no crossing found.
    		    					do {
    		    						minposr++;
    		    					} while( ((!((intpolsumr[minposr-1]>lowthresh) && (intpolsumr[minposr]<lowthresh)) ) && (minposr < ipix_width -1) ) );
    		    					int maxposr=0;
		     		  				do {
		     		  					maxposr++;
		     		  				} while( ((!((intpolsumr[maxposr-1]>highthresh) && (intpolsumr[maxposr]<highthresh)) ) && (maxposr < ipix_width -1) ) );
			       		  			// Converts the distance between the two crossings into ns.
			       		  			// Example: 60 pixels * 83.3 ns / 1000 ≈ 5.0 ns.
			       		  			double timer=Math.abs(minposr-maxposr)*phys_pixrange/ipix_width;
    		    					int minposg=0;
    		    					do {
    		    						minposg++;
    		    					} while( (!((intpolsumg[minposg-1]>lowthresh) && (intpolsumg[minposg]<lowthresh)) ) && (minposg < ipix_width -1) );
    		    					int maxposg=0;
		     		  				do {
		     		  					maxposg++;
     		    					} while( (!((intpolsumg[maxposg-1]>highthresh) && (intpolsumg[maxposg]<highthresh)) ) && (maxposg < ipix_width -1) );
    		    					double timeg=Math.abs(minposg-maxposg)*phys_pixrange/ipix_width;
    		    					int minposb=0;
    		    					do {
    		    						minposb++;
    		    					} while( (!((intpolsumb[minposb-1]>lowthresh) && (intpolsumb[minposb]<lowthresh)) ) && (minposb < ipix_width -1) );
    		    					int maxposb=0;
		     		  				do {
		     		  					maxposb++;
     		    					} while( (!((intpolsumb[maxposb-1]>highthresh) && (intpolsumb[maxposb]<highthresh)) ) && (maxposb < ipix_width -1) );
    		    					double timeb=Math.abs(minposb-maxposb)*phys_pixrange/ipix_width;
    		    					// Draws only when all six crossings were found.
    		    					if ((minposr != ipix_width -1) &&
    		    							(maxposr != ipix_width -1) &&
    		    							(minposg != ipix_width -1) &&
    		    							(maxposg != ipix_width -1) &&  
    		    							(minposb != ipix_width -1) &&  
    		    							(maxposb != ipix_width -1) ){
    		    					int minpos=(minposr+minposg+minposb)/3;
     		    					int maxpos=(maxposr+maxposg+maxposb)/3;
     		    					double time=(timer+timeg+timeb)/3;
					 				// A time longer than half the span is measured the other way
					 				// round. Example: 60 ns out of 83.3 gives -23.3, reported as
					 				// 23.3 ns.
					 				if ( time > (phys_pixrange/2) ) { time=time-phys_pixrange; }
					 				time=Math.abs(time);
    			        			NumberFormat nf=NumberFormat.getInstance();
    			        			nf.setMaximumFractionDigits(2);
		    				    	gr.setColor(new Color(0xffffff));
		    				    	gr.drawLine(minpos,0,minpos,ipix_height);
		    				    	gr.drawLine(maxpos,0,maxpos,ipix_height);
			        				gr.drawString("dt="+nf.format(time)+" ns",minpos+10,ipix_height/2);
									// Example: a dt of 5.0 ns is reported as 1000/5.0 = 200 MHz.
									gr.drawString("f ="+nf.format(1000/time)+" MHz",minpos+10,ipix_height/2+20);
							 		}
		     		  			}
		     				} // count>0
		     		  		// calc number of out of range lines
		     		  		int p=0;
							for (x=0; x<rD.length; x++) {
		              			if( !rD [ x ].inThreshold ) { p++; }
							}
								// draw Horizontal Sync Position Intensity Mapping
								gr_hpos.setColor(new Color(0x404040));
				 				// Draws the same dotted time grid on the sync-position image.
				 				x=0;
					    		do {
    								phys=(phys_pixrange/2)+x*pstep;
									drawxpos=(int)(phys * ihpos_width / phys_pixrange);
            		    			if( drawxpos < ihpos_width ) {
				    		    		for( int y=0; y < ihpos_height; y++ ) {
    		    							if ((y%2)==0){
						    		  		    gr_hpos.drawLine(drawxpos,y,drawxpos,y);
						    		  		}
    									}
    		    					}
    								phys=(phys_pixrange/2)-x*pstep;
									drawxpos=(int)(phys * ihpos_width / phys_pixrange);
            		    			if( drawxpos >= 0 ) {
				    		    		for( int y=0; y < ihpos_height; y++ ) {
    		    							if ((y%2)==0){
						    		  		    gr_hpos.drawLine(drawxpos,y,drawxpos,y);
						    		  		}
    									}
    		    					}
      								x++;
								} while( drawxpos >=0 );

								gr_hpos.setColor(Color.WHITE);
								gr_hpos.drawString("X Div "+pstep+" ns", ihpos_width/2, 20);
   		    					gr_hpos.drawString("Y Rng scanlines", ihpos_width/2, 40);
    		    				// The smallest non-negative hpos among the scanlines becomes the
    		    				// left edge of the plot.
    		    				double hposmin=Double.MAX_VALUE;
    		    				for(int y=0;y<rD.length;y++) {
    		    					if( (rD[y].hpos >= 0) && (rD[y].hpos < hposmin )) {
    		    						hposmin=rD[y].hpos;
    		    					}
    		    				}
						    	// Each scanline with a positive hpos is drawn as one dot at its
						    	// offset from hposmin, on its own row.
						    	for(int y=0;y<rD.length;y++) {
									if(rD[y].hpos > 0 ) {
										gr_hpos.setColor(Color.WHITE);
							    		gr_hpos.drawLine((int)(rD[y].hpos-hposmin),y,(int)(rD[y].hpos-hposmin),y);
									}
    							}
							 	gr_hpos.drawString("Horizontal Sync Position", 100, 20);
							 	gr.dispose();
							 	gr_hpos.dispose();
					 			// Turns the gradient buffer into the image that labelg shows.
					 			igradient = getImageFromArray(gradient, grab.getWidth(), 256);

						 		// Shows this frame's noise figures and the three redrawn images in
						 		// the control window.
						 		gpframe.updateGrabParams();
  			    	 			// The AUTO sequence ends after the phase sweep. It prints any
  			    	 			// alignment warnings and re-enables the AUTO button.
  			    	 			if ( bphase && !alldone ) {
    			    		 		if( hwarn ) {System.out.println("Could not find ideal horizontal position - Check Screen Width / PLL"); }
        							if( vwarn ) {System.out.println("Could not find ideal vertical position - Check Screen Height"); }
    			    	 			alldone=true;
    								gpframe.b_auto.setEnabled(true);
    			    	 		}
      		     			} else {
    							// If the raw frame could not be read, the inner loop is left. The
    							// outer loop then rebuilds the window and Mode for the same vm.
    							validmode=false;
      						}						
      		    			// old_size_x and old_size_y start at -1, so the first frame always
      		    			// triggers this. After that it triggers only when the frame size
      		    			// changes. Either way the mode is detected again and the window is
      		    			// rebuilt.
      		    			if (( grab.getWidth() != old_size_x ) || ( grab.getHeight() != old_size_y )) {
      		    				old_size_x=grab.getWidth();	
      		  					old_size_y=grab.getHeight();	
      		  					vm=null;
      		  					validmode=false;
      		  				}
      		  			}
      		  		}
    			} else {
    				// No mode was detected. The outer loop tries again at once.
    				System.out.println("No mode detected !");
    			}
			}
      	} catch (IOException ex) {
			// An IOException from the grabber ends run, and with it the constructor.
			ex.printStackTrace();
			System.out.println("Something went wrong!");
      	}
    }

    /**
     * With no argument the default device is opened. Otherwise args[0] names the device. The
     * device's serial number becomes the window title.
     */
    public static void main(String[] args) {
    	grabber=null;
    	String sn="";
    	if(args.length == 0){
			try {
	      		grabber = new Grabber();
		  		sn=grabber.getSN();
			} catch (IOException e) {
      	  		JOptionPane.showMessageDialog(null, "No Grabber Device found !","Problem detected.", JOptionPane.INFORMATION_MESSAGE);
			}
    	} else {
			try {
	      		grabber = new Grabber(args[0]);
		  		sn=grabber.getSN();
			} catch (IOException e) {
      	  		JOptionPane.showMessageDialog(null, "No Grabber Device with name "+args[0]+" found !","Problem detected.", JOptionPane.INFORMATION_MESSAGE);
			}
    	}
        // If no device could be opened, a dialog has already been shown and main returns without
        // building a viewer.
        if(grabber!=null) {
        	new VGAGrabber(sn);
        }
    }
}
