package com.jalrafen.audiobible.activity;

/**
 * Contents screen of the old Bible picker (BiblesFragment opens it after a bible is chosen).
 * Nothing in the current program reaches it; it is a plain screen.
 */
public class ContentsActivity extends BaseActivity
{
}
