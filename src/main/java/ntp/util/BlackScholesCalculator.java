package ntp.util;

/**
 * Black-Scholes price and Greeks of a European option on a stock paying no dividend, and the
 * implied volatility found by bisection. Inputs: stock price, strike, years to expiry, the yearly
 * risk-free rate and volatility as fractions (0.05 for 5%). Theta is per year.
 */
public class BlackScholesCalculator {

	/** Bisection range of the implied volatility: 0.01% to 1000%. */
	private static final double MIN_VOL = 0.0001;
	private static final double MAX_VOL = 10.0;
	private static final double PRICE_TOLERANCE = 1e-6;
	private static final int MAX_BISECTIONS = 100;

	private double stock;
	private double strike;
	private double years;
	private double rate;
	private double vol;
	private boolean isPut;

	private double optionPrice = 0;
	private double delta = 0;
	private Double gamma = 0.0;
	private double theta = 0;

	public BlackScholesCalculator(double stock, double strike, double years, double rate, double vol, boolean isPut) {
		this.stock = stock;
		this.strike = strike;
		this.years = years;
		this.rate = rate;
		this.vol = vol;
		this.isPut = isPut;
	}

	/**
	 * Computes the price, delta, gamma and theta. Until it runs they are all 0. A zero stock price
	 * or volatility leaves gamma NaN.
	 */
	public void calculatePriceAndPartials() {
		double sqrtT = Math.sqrt(years);
		// At the money (stock 100, strike 100, 1 year, rate 0.05, vol 0.2): d1 = (0 + 0.07) / 0.2
		// = 0.35, and d2 = 0.15.
		double d1 = (Math.log(stock / strike) + (rate + vol * vol / 2) * years) / (vol * sqrtT);
		double d2 = d1 - vol * sqrtT;
		double discountedStrike = strike * Math.exp(-rate * years);
		double pdfD1 = normalDensity(d1);

		// Gamma is the same for calls and puts. Zero years divides by zero here and in d1.
		gamma = pdfD1 / (stock * vol * sqrtT);
		double timeDecay = -stock * pdfD1 * vol / (2 * sqrtT);
		if (isPut) {
			optionPrice = discountedStrike * normalCdf(-d2) - stock * normalCdf(-d1);
			// Put delta lies between -1 and 0.
			delta = normalCdf(d1) - 1;
			theta = timeDecay + rate * discountedStrike * normalCdf(-d2);
		}
		else {
			optionPrice = stock * normalCdf(d1) - discountedStrike * normalCdf(d2);
			delta = normalCdf(d1);
			theta = timeDecay - rate * discountedStrike * normalCdf(d2);
		}
	}

	public double getOptionPrice() {
		return optionPrice;
	}

	public double getDelta() {
		return delta;
	}

	public Double getGamma() {
		return gamma;
	}

	public double getTheta() {
		return theta;
	}

	/**
	 * The volatility whose Black-Scholes price matches the given option price, found by bisection
	 * between 0.01% and 1000% with the given volatility as the first split. Null when the price
	 * lies outside the prices of that range.
	 */
	public static Double impliedVolatilityBisections(double stock, double strike, double years, double rate, double vol, double price, boolean isPut) {
		double low = MIN_VOL;
		double high = MAX_VOL;
		// The price rises with the volatility, so the range covers the prices between its ends.
		if (price < priceAt(stock, strike, years, rate, low, isPut) || price > priceAt(stock, strike, years, rate, high, isPut)) {
			return null;
		}
		// The first split is at the caller's guess rather than the middle of the range, so a close
		// guess can stop at once.
		double mid = vol;
		for (int i = 0; i < MAX_BISECTIONS; i++) {
			double diff = priceAt(stock, strike, years, rate, mid, isPut) - price;
			if (Math.abs(diff) < PRICE_TOLERANCE) {
				break;
			}
			// The price is too high, so the volatility is too high: the upper end moves down.
			if (diff > 0) {
				high = mid;
			}
			else {
				low = mid;
			}
			mid = (low + high) / 2;
		}
		// If 100 halvings never come within the tolerance, the last midpoint is returned anyway.
		return mid;
	}

	private static double priceAt(double stock, double strike, double years, double rate, double vol, boolean isPut) {
		BlackScholesCalculator bsc = new BlackScholesCalculator(stock, strike, years, rate, vol, isPut);
		bsc.calculatePriceAndPartials();
		return bsc.getOptionPrice();
	}

	private static double normalDensity(double x) {
		return Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
	}

	/**
	 * Standard normal distribution, Abramowitz and Stegun 26.2.17 (absolute error below 7.5e-8).
	 */
	private static double normalCdf(double x) {
		if (x < 0) {
			// Uses N(-x) = 1 - N(x), so the polynomial only ever sees x >= 0.
			return 1 - normalCdf(-x);
		}
		double t = 1 / (1 + 0.2316419 * x);
		double poly = t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
		return 1 - normalDensity(x) * poly;
	}
}
