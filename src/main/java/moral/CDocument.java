/*
 * Represents one stored document and hands its long-running work to CMailboxAccesser: deleting the
 * original, fetching detail information and retrieving files. Each of these calls claims a
 * per-kind listener slot through setListener. It then passes the accesser a wrapper listener that
 * forwards the result to the stored listener and frees the slot. setDetailInformation and
 * setFilePaths fill the metadata that the synchronized getters read. All shared state is guarded
 * by this object's monitor, which the wrappers take through mThis.
 */
package moral;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import moral.boxaccessmodel.CMailboxProp;
import moral.sardine.DavResource;

class CDocument implements IDocument
{
	// fields
	private	final CDocument	mThis = this;
	private	final Context	mContext;
	private	final CMailboxAccesser	mMailboxAccesser;
	private	final int	mBoxID;
	/**
	 * Exposed only inside the package through password(), as mBoxID is through boxID().
	 */
	private	final String	mPassword;
	private	final int	mDocumentID;
	private	final String	mName;
	/**
	 * Fixed at construction and passed to every retrieveFile request made to the accesser.
	 */
	private	final boolean	mDeleteAfterGet;
	/**
	 * The metadata fields below start at 0 or null and change only in setDetailInformation.
	 * Because that method and the getters share the object lock, a reader never sees a
	 * half-applied update.
	 */
	private	int	mNumberOfPages = 0;
	private	String	mCreationTime = null;
	private	String	mOrigin = null;
	private	String	mOutputMediumSize = null;
	private	int	mColorDepth = 0;
	private	String	mColorMode = null;
	private	String	mColorSpace = null;
	private	String	mCompression = null;
	private	String	mResolution = null;
	private	List<String>	mAvailableFileFormats = null;
	private	String	mThumbnailImagePath = null;
	/**
	 * Set only by setFilePaths and returned by filePaths() as the same reference.
	 */
	private	List<String>	mFilePaths = null;
	/**
	 * Each listener slot is non-null while an operation of that kind is pending. The wrapper
	 * callbacks set it back to null after forwarding the result.
	 */
	private	IDocumentInformationListener	mDocumentInformationListener = null;
	private	IFileListener	mFileListener = null;
	private	IDocumentDeletionListener	mDocumentDeletionListener = null;
	
	// constructor
	CDocument(final CMailboxAccesser mailboxAccesser,
			final Context context,
			final int boxID,
			final String password,
			final int documentID,
			final String documentName,
			final boolean setDeleteAfterGet
	)
	{
		mContext = context;
		mMailboxAccesser = mailboxAccesser;
		mBoxID = boxID;
		mPassword = password;
		mDocumentID = documentID;
		mName = documentName;
		mDeleteAfterGet = setDeleteAfterGet;
	}
	
	// methods for implementing IDocument
	@Override
	public synchronized List<String>	availableFileFormats()
	{
		return mAvailableFileFormats;
	}
	@Override
	public synchronized int	colorDepth()
	{
		return mColorDepth;
	}
	@Override
	public synchronized String	colorMode()
	{
		return mColorMode;
	}
	@Override
	public synchronized String	colorSpace()
	{
		return mColorSpace;
	}
	@Override
	public synchronized String	compression()
	{
		return mCompression;
	}
	@Override
	public synchronized String	creationTime()
	{
		return mCreationTime;
	}
	@Override
	public boolean	deleteOriginal(final IDocumentDeletionListener listener)
	{
		// argument check (throw an exception when listener is null)
		if ( null == listener )
		{
			CLog.e( "listener is null", true );
			throw new NullPointerException( "listener is null" );
		}
		
		// preparation for execution
		boolean	result = false;
		// Returns false without contacting the accesser while an earlier deletion on this document
		// still holds the slot.
		final boolean	set = setListener( listener );
		if ( !set )
		{
			return result;
		}
		
		// The accesser receives a wrapper instead of the caller's listener, so the outcome reaches
		// the stored listener under the lock and the slot is freed. The accesser's boolean becomes
		// this method's result.
		result = mMailboxAccesser.deleteOriginal(
				this,
				new IDocumentDeletionListener()
				{
					@Override
					public void	onDocumentDeleted( int documentID )
					{
						// Inside the anonymous class, this would name the listener, so mThis is
						// used to lock the enclosing document. That shares the monitor with the
						// synchronized getters and setListener, so forwarding and clearing cannot
						// interleave with a new request claiming the slot.
						synchronized ( mThis )
						{
							try	// exception handling for the application developer's coding error
							{
								mDocumentDeletionListener.onDocumentDeleted( documentID );
							}
							catch ( Exception e )
							{
								CLog.e( e.getMessage(), e );
							}
							// Cleared after the callback even if the callback threw, so a later
							// deleteOriginal is accepted again.
							mDocumentDeletionListener = null;
						}
					}

					@Override
					public void	onFailed( int failureCode, String failureReason )
					{
						synchronized ( mThis )
						{
							try	// exception handling for the application developer's coding error
							{
								mDocumentDeletionListener.onFailed( failureCode, failureReason );
							}
							catch ( Exception e )
							{
								CLog.e( e.getMessage(), e );
							}
							mDocumentDeletionListener = null;
						}
					}
				}
		);
		return result;
	}
	@Override
	public int	documentID()
	{
		return mDocumentID;
	}
	@Override
	public synchronized List<String>	filePaths()
	{
		return mFilePaths;
	}
	@Override
	public boolean	getDetailInformation( String directoryPath, final IDocumentInformationListener listener )
	{
		// argument check (throw an exception when listener is null)
		if ( null == listener )
		{
			CLog.e( "listener is null", true );
			throw new NullPointerException( "listener is null" );
		}

		// preparation for execution
		boolean	result = false;
		// A null directoryPath skips these checks and is passed on unchanged. Otherwise the path
		// must exist, be a directory and be writable. A SecurityException from any of these checks
		// also returns false, before the listener slot is taken.
		if ( directoryPath != null )
		{
			try
			{
				final File	directory = new File( directoryPath );
				if ( !directory.exists() || !directory.isDirectory() )
				{
					return	result;
				}
				else
				{
					if ( !directory.canWrite() )
					{
						return	result;
					}
				}
			}
			catch ( SecurityException e )
			{
				return	result;
			}
		}
		// A second detail request made while one is still pending returns false here and leaves
		// the first listener in place.
		final boolean	set = setListener( listener );
		if ( !set )
		{
			return result;
		}
		
		// call the method of CMailboxAccesser
		result = mMailboxAccesser.getDetailInformation(
				directoryPath,
				this,
				new IDocumentInformationListener()
				{
					@Override
					public void	onFailed( int failureCode, String failureReason )
					{
						synchronized ( mThis )
						{
							try	// exception handling for the application developer's coding error
							{
								mDocumentInformationListener.onFailed( failureCode, failureReason );
							}
							catch ( Exception e )
							{
								CLog.e( e.getMessage(), e );
							}
							mDocumentInformationListener = null;
						}
					}

					@Override
					public void	onInformationReceived( int documentID )
					{
						synchronized ( mThis )
						{
							try	// exception handling for the application developer's coding error
							{
								mDocumentInformationListener.onInformationReceived( documentID );
							}
							catch ( Exception e )
							{
								CLog.e( e.getMessage(), e );
							}
							mDocumentInformationListener = null;
						}
					}
				}
		);
		return result;
	}
	@Override
	public String	name()
	{
		return mName;
	}
	@Override
	public synchronized int	numberOfPages()
	{
		return mNumberOfPages;
	}
	@Override
	public synchronized String	origin()
	{
		return mOrigin;
	}
	@Override
	public synchronized String	outputMediumSize()
	{
		return mOutputMediumSize;
	}
	@Override
	public synchronized String	resolution()
	{
		return mResolution;
	}
	@Override
	public boolean	retrieveFile( final String fileStorageDirectoryPath, String fileName, final IFileListener listener )
	{
		// argument check (throw an exception when fileStorageDirectoryPath or listener is null)
		if ( null == fileStorageDirectoryPath )
		{
			// Unlike getDetailInformation, a null storage path is refused with an exception rather
			// than skipped.
			CLog.e( "fileStoragePath is null", true );
			throw new NullPointerException( "fileStoragePath is null" );
		}
		if ( null == listener )
		{
			CLog.e( "listener is null", true );
			throw new NullPointerException( "listener is null" );
		}
		
		// preparation for execution
		boolean	result = false;
		if ( fileStorageDirectoryPath != null )
		{
			try
			{
				// The same checks as in getDetailInformation: a missing path, a non-directory, a
				// non-writable directory or a SecurityException each return false before the slot
				// is claimed.
				final File	directory = new File( fileStorageDirectoryPath );
				if ( !directory.exists() || !directory.isDirectory() )
				{
					return	result;
				}
				else
				{
					if ( !directory.canWrite() )
					{
						return	result;
					}
				}
			}
			catch ( SecurityException e )
			{
				return	result;
			}
		}
		final boolean	set = setListener( listener );
		if ( !set )
		{
			return result;
		}
		
		// call the method of CMailboxAccesser
		result = mMailboxAccesser.retrieveFile(
				this,
				fileStorageDirectoryPath,
				mDeleteAfterGet,
				fileName,
				new IFileListener()
				{
					@Override
					public void	onFailed( int failureCode, String failureReason )
					{
						synchronized ( mThis )
						{
							try	// exception handling for the application developer's coding error
							{
								mFileListener.onFailed( failureCode, failureReason );
							}
							catch ( Exception e )
							{
								CLog.e( e.getMessage(), e );
							}
							mFileListener = null;
						}
					}

					@Override
					public void	onFileStored( int documentID, List<String> filePaths, boolean hasConverted )
					{
						synchronized ( mThis )
						{
							try	// exception handling for the application developer's coding error
							{
								// filePaths and hasConverted are forwarded unchanged and not
								// stored here, so mFilePaths changes only through setFilePaths.
								mFileListener.onFileStored( documentID, filePaths, hasConverted );
							}
							catch ( Exception e )
							{
								CLog.e( e.getMessage(), e );
							}
							mFileListener = null;
						}
					}
				}
		);
		return result;
	}
    @Override
    public synchronized String thumbnailImagePath()
    {
    	return mThumbnailImagePath;
    }

	// internal methods
	int	boxID()
	{
		return mBoxID;
	}
	String	password()
	{
		return mPassword;
	}
	/**
	 * Claims the information slot. It returns true only for a non-null listener when the slot is
	 * empty, so duplicate requests are refused until the wrapper clears it.
	 */
	private synchronized boolean	setListener( final IDocumentInformationListener listener )
	{
		boolean	result = false;
		if ( listener != null )
		{
			if ( null == mDocumentInformationListener )
			{
				mDocumentInformationListener = listener;
				result = true;
			}
		}
		return result;
	}
	/**
	 * Applies the same rule to the file slot. The three slots are independent, so a retrieval can
	 * be accepted while a detail request is still pending.
	 */
	private synchronized boolean	setListener( IFileListener listener )
	{
		boolean	result = false;
		if ( listener != null )
		{
			if ( null == mFileListener )
			{
				mFileListener = listener;
				result = true;
			}
		}
		return result;
	}
	private synchronized boolean	setListener( final IDocumentDeletionListener listener )
	{
		boolean	result = false;
		if ( listener != null )
		{
			if ( null == mDocumentDeletionListener )
			{
				mDocumentDeletionListener = listener;
				result = true;
			}
		}
		return result;
	}
	/**
	 * The thumbnail path is replaced only when a non-null path is given; a null path keeps the
	 * previous one.
	 */
	synchronized void	setDetailInformation( DavResource<CMailboxProp> davResource, String thumbnailImagePath )
	{
		if ( thumbnailImagePath != null )
		{
			mThumbnailImagePath = thumbnailImagePath;
		}
		// davResource must be non-null, because getProp is called on it unconditionally. A null
		// prop leaves every metadata field and the format list untouched.
		if ( davResource.getProp() != null )
		{
			// Each field is copied only when its element exists and has non-empty text. An element
			// whose text is empty keeps the earlier value: for pages, mNumberOfPages stays 0 if no
			// earlier call set it.
			if ( davResource.getProp().pages() != null && davResource.getProp().pages().text().length() != 0 )
			{
				mNumberOfPages = davResource.getProp().pages().intValue();
			}
			if ( davResource.getProp().getCreationdate() != null && davResource.getProp().getCreationdate().getText().length() != 0 )
			{
				mCreationTime = davResource.getProp().getCreationdate().getText();
			}
			if ( davResource.getProp().origin() != null && davResource.getProp().origin().text().length() != 0 )
			{
				mOrigin = davResource.getProp().origin().text();
			}
			if ( davResource.getProp().outputMediumSize() != null && davResource.getProp().outputMediumSize().text().length() != 0 )
			{
				mOutputMediumSize = davResource.getProp().outputMediumSize().text();
			}
			if ( davResource.getProp().colorDepth() != null && davResource.getProp().colorDepth().text().length() != 0 )
			{
				mColorDepth = davResource.getProp().colorDepth().intValue();
			}
			if ( davResource.getProp().colorMode() != null && davResource.getProp().colorMode().text().length() != 0 )
			{
				mColorMode = davResource.getProp().colorMode().text();
			}
			if ( davResource.getProp().colorSpace() != null && davResource.getProp().colorSpace().text().length() != 0 )
			{
				mColorSpace = davResource.getProp().colorSpace().text();
			}
			if ( davResource.getProp().compression() != null && davResource.getProp().compression().text().length() != 0 )
			{
				mCompression = davResource.getProp().compression().text();
			}
			if ( davResource.getProp().resolution() != null && davResource.getProp().resolution().text().length() != 0 )
			{
				mResolution = davResource.getProp().resolution().text();
			}
			// A new list is built on every call that has a prop, always holding the same four
			// formats in this order. The previous list object is replaced, not modified.
			mAvailableFileFormats = new ArrayList<String>();
			mAvailableFileFormats.add( CFileFormat.TIFF_SINGLE );
			mAvailableFileFormats.add( CFileFormat.TIFF_MULTI );
			mAvailableFileFormats.add( CFileFormat.JFIF );
			mAvailableFileFormats.add( CFileFormat.PDF );
		}
	}
	/**
	 * Keeps the caller's list reference without copying it.
	 */
	synchronized void	setFilePaths( final List<String> filePaths )
	{
		mFilePaths = filePaths;
	}
}
