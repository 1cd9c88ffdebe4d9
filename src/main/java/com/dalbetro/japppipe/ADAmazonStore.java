package com.dalbetro.japppipe;

/**
 * The Amazon store, which the main activity only holds while it is registered. Nothing in this
 * layer calls it, and the Amazon parts stay placeholders, like ADAmazonAdView.
 */
public class ADAmazonStore
{
}
